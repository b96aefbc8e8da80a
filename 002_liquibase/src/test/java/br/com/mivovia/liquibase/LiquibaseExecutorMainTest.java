/*
 * Starts LiquibaseExecutorMain in a separate JVM through ExecutorRun, passing the same
 * command-line options a user would, then checks the exit code, the printed output and the tables
 * left in PostgreSQL. Tests that touch a database first drop and recreate both name and name_bin,
 * so earlier runs leave no tables behind. Successful runs exit 0, while help, a changelog missing
 * from the class path and a failing changeset each exit 255.
 */
package br.com.mivovia.liquibase;

import static br.com.mivovia.liquibase.ExecutorRun.freshDatabases;
import static br.com.mivovia.liquibase.ExecutorRun.rows;
import static br.com.mivovia.liquibase.ExecutorRun.run;
import static br.com.mivovia.liquibase.ExecutorRun.runModule;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The executor run as a user runs it, on the test module executor/master.xml and
 * executor-bin/master.xml.
 */
class LiquibaseExecutorMainTest {

    /**
     * The LIKE pattern matches both tb_modulo and tb_modulo_bin, so one query shows which of the
     * two tables a database received.
     */
    private static final String MODULE_TABLES = "SELECT table_name FROM information_schema.tables WHERE table_name LIKE 'tb_modulo%'";

    @Test
    void updatesTheMainAndTheBinDatabase() throws Exception {
	freshDatabases("executor_both");
	// With neither -nb nor -b, executor/master.xml is applied to executor_both and
	// executor-bin/master.xml to executor_both_bin, and each run writes the value core.
	ExecutorRun run = run("-s", "postgresql", "-d", "executor_both", "-md", "executor", "-sc", "core");

	assertEquals(0, run.exitCode, run.output);
	assertEquals(asList("core"), rows("executor_both", "SELECT ds_valor FROM tb_modulo"));
	assertEquals(asList("core"), rows("executor_both_bin", "SELECT ds_valor FROM tb_modulo_bin"));
    }

    @Test
    void noBinAndBinEachTouchOneDatabase() throws Exception {
	freshDatabases("executor_main");
	// -nb updates only the main database. The _bin database still exists from freshDatabases, so
	// the query can connect to it and return an empty list.
	assertEquals(0, run("-s", "postgresql", "-d", "executor_main", "-md", "executor", "-sc", "core", "-nb").exitCode);
	assertEquals(asList("tb_modulo"), rows("executor_main", MODULE_TABLES));
	assertEquals(emptyList(), rows("executor_main_bin", MODULE_TABLES));

	freshDatabases("executor_bin");
	assertEquals(0, run("-s", "postgresql", "-d", "executor_bin", "-md", "executor", "-sc", "core", "-b").exitCode);
	assertEquals(emptyList(), rows("executor_bin", MODULE_TABLES));
	assertEquals(asList("tb_modulo_bin"), rows("executor_bin_bin", MODULE_TABLES));
    }

    @Test
    void debugPrintsTheOracleCommandsWithoutConnecting() throws Exception {
	// No databases are created here: in --debug mode the command lines are only printed, and the
	// output must not contain Starting Liquibase.
	ExecutorRun run = run("--debug", "-s", "oracle", "-u", "app", "-p", "secret", "-md", "executor", "-sc", "core");

	assertEquals(0, run.exitCode, run.output);
	// User app with core gives APP_CORE, and the second command line uses the user app_bin.
	assertTrue(run.output.contains("schema.core.name = APP_CORE"), run.output);
	String url = "--url=jdbc:oracle:thin:@127.0.0.1:1511/xe";
	assertTrue(run.output.contains("--changeLogFile=executor/master.xml --driver=oracle.jdbc.OracleDriver " + url
		+ " --username=app --password=***** --logLevel=INFO update"), run.output);
	assertTrue(run.output.contains("--changeLogFile=executor-bin/master.xml --driver=oracle.jdbc.OracleDriver " + url
		+ " --username=app_bin --password=***** --logLevel=INFO update"), run.output);
	// The password appears only as *****, and the value passed on the command line never shows up
	// in the output.
	assertFalse(run.output.contains("secret"), run.output);
	assertFalse(run.output.contains("Starting Liquibase"), run.output);
    }

    @Test
    void aModuleThatIsNotOnTheClassPathExits255() throws Exception {
	// The run stops on the missing ausente/master.xml, so no databases are prepared for it.
	ExecutorRun run = run("-s", "postgresql", "-d", "executor_missing", "-md", "ausente");

	assertEquals(255, run.exitCode, run.output);
	assertTrue(run.output.contains("ausente/master.xml does not exist"), run.output);
    }

    @Test
    void aChangesetThatFailsInTheDatabaseExits255() throws Exception {
	// runModule recreates the falha databases and runs with -nb, and the output must contain
	// tabela_inexistente.
	ExecutorRun run = runModule("falha");

	assertEquals(255, run.exitCode, run.output);
	assertTrue(run.output.contains("tabela_inexistente"), run.output);
    }

    @Test
    void helpPrintsTheOptionsAndExits255() throws Exception {
	// -h prints the option list and exits with the same code 255 that the failure cases use.
	ExecutorRun run = run("-h");

	assertEquals(255, run.exitCode, run.output);
	assertTrue(run.output.contains("-md, --modules    Defines modules for for execution"), run.output);
	assertTrue(run.output.contains("-h, --help        Show this message"), run.output);
    }
}
