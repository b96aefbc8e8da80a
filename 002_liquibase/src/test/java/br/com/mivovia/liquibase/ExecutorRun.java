package br.com.mivovia.liquibase;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts LiquibaseExecutorMain in its own JVM with the test class path, as a user starts it with
 * java -cp, and reads PostgreSQL (127.0.0.1:5432, user postgres) back over JDBC.
 */
final class ExecutorRun {

    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

    final int exitCode;
    final String output;

    private ExecutorRun(int exitCode, String output) {
	this.exitCode = exitCode;
	this.output = output;
    }

    static ExecutorRun run(String... args) throws Exception {
	return run(new String[0], args);
    }

    /**
     * Runs the executor in a JVM started with the given options.
     */
    static ExecutorRun run(String[] jvmOptions, String... args) throws Exception {
	List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath()));
	command.addAll(Arrays.asList(jvmOptions));
	command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), LiquibaseExecutorMain.class.getName()));
	command.addAll(Arrays.asList(args));
	File output = File.createTempFile("executor", ".log");
	output.deleteOnExit();
	Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	if (!process.waitFor(3, TimeUnit.MINUTES)) {
	    process.destroyForcibly();
	    throw new AssertionError("the executor did not end: " + command);
	}
	return new ExecutorRun(process.exitValue(), new String(Files.readAllBytes(output.toPath()), Charset.defaultCharset()));
    }

    /**
     * Runs the module alone (-nb) on PostgreSQL, on fresh databases named after it, in a JVM started
     * with the given options.
     */
    static ExecutorRun runModule(String module, String... jvmOptions) throws Exception {
	freshDatabases(module);
	return run(jvmOptions, "-s", "postgresql", "-d", module, "-md", module, "-nb");
    }

    /**
     * Drops and creates the databases name and name_bin.
     */
    static void freshDatabases(String name) throws SQLException {
	try (Connection connection = DriverManager.getConnection(SERVER + "postgres", "postgres", "postgres");
		Statement st = connection.createStatement()) {
	    for (String database : Arrays.asList(name, name + "_bin")) {
		st.execute("DROP DATABASE IF EXISTS " + database);
		st.execute("CREATE DATABASE " + database);
	    }
	}
    }

    /**
     * Each row as its columns joined by "|".
     */
    static List<String> rows(String database, String sql) throws SQLException {
	List<String> rows = new ArrayList<>();
	try (Connection connection = DriverManager.getConnection(SERVER + database, "postgres", "postgres");
		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery(sql)) {
	    while (rs.next()) {
		StringBuilder row = new StringBuilder();
		for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
		    row.append(column > 1 ? "|" : "").append(rs.getString(column));
		}
		rows.add(row.toString());
	    }
	}
	return rows;
    }
}
