/*
 * Runs Liquibase changelogs for one or more modules against a database kind chosen on the command
 * line. readArgs fills the option fields from the arguments. execute then publishes each schema
 * name as a system property and builds the shared driver, URL, credential, log level and action
 * arguments. For each module it runs the main database, its binary counterpart or both through
 * exec, and the resolved* methods fill in a missing host, port, database or credential from
 * per-SGBD defaults at each use. exec checks that the module's master.xml is on the classpath and
 * hands the arguments to Liquibase's command-line Main, or in debug mode only prints them.
 */
package br.com.mivovia.liquibase;

import static br.com.mivovia.liquibase.SGBDs.ORACLE;
import static br.com.mivovia.liquibase.SGBDs.POSTGRESQL;
import static br.com.mivovia.liquibase.SGBDs.SQLSERVER;
import static java.lang.System.setProperty;
import static java.util.Arrays.asList;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import liquibase.exception.CommandLineParsingException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.SetupException;
import liquibase.integration.commandline.Main;

public class LiquibaseExecutorMain {

    private static final Logger log = Logger.getLogger(LiquibaseExecutorMain.class.getName());

    /**
     * Null until --sgbd is given; execute calls methods on it directly, so the option must be
     * supplied.
     */
    private Sgbd sgbd = null;
    private String database = null;
    private String host = null;
    private String port = null;
    private String username = null;
    private String password = null;
    /**
     * Liquibase command placed last in the argument list; replaced by -a/--action.
     */
    private String action = "update";
    private boolean debug = false;
    private String logLevel = "INFO";
    /**
     * When neither this nor nonBinaryOnly is set, or both are, each module runs against both the
     * main and the _bin database.
     */
    private boolean binaryOnly = false;
    private boolean nonBinaryOnly = false;
    /**
     * Empty by default: without --modules execute builds arguments but runs nothing, and without
     * --schemas no schema property is set.
     */
    private String[] modules = new String[0];
    private String[] schemas = new String[0];

    /**
     * Exit status is 0 after a normal run and -1 after a LiquibaseException, which is logged;
     * CommandLineParsingException, IOException and runtime exceptions propagate out of main
     * instead.
     */
    public static void main(final String[] args) throws CommandLineParsingException, IOException {
	try {
	    new LiquibaseExecutorMain()
	    	.readArgs(args)
	    	.execute();
	    
	} catch (LiquibaseException e) {
	    log.log(Level.SEVERE, e.getMessage(), e);
	    System.exit(-1);
	}
	System.exit(0);
    }

    /**
     * Scans tokens left to right, and each flag that takes a value consumes the next token as that
     * value, so a value flag given last makes it.next() throw NoSuchElementException. A repeated
     * flag overwrites the earlier value. Help, or any unrecognised token, only sets printHelp:
     * parsing continues and help is shown after the loop.
     */
    private LiquibaseExecutorMain readArgs(final String[] args) {
	boolean printHelp = false;
	Iterator<String> it = asList(args).iterator();
	while (it.hasNext()) {
	    String arg = it.next();
	    if (isArgSgbd(arg.trim())) {
		// The SGBD value is not trimmed and must match a name or alias exactly, otherwise
		// SGBDs.fromString throws RuntimeException.
		setSgbd(SGBDs.fromString(it.next()));
	    } else if (isArgDatabase(arg.trim())) {
		setDatabase(it.next().trim());
	    } else if (isArgHost(arg.trim())) {
		setHost(it.next().trim());
	    } else if (isArgPort(arg.trim())) {
		setPort(it.next().trim());
	    } else if (isArgUsername(arg.trim())) {
		setUsername(it.next().trim());
	    } else if (isArgPassword(arg.trim())) {
		setPassword(it.next().trim());
	    } else if (isArgAction(arg.trim())) {
		setAction(it.next().trim());
	    } else if (isArgBinaryOnly(arg.trim())) {
		setBinaryOnly(true);
	    } else if (isArgNonBinaryOnly(arg.trim())) {
		setNonBinaryOnly(true);
	    } else if (isArgDebug(arg.trim())) {
		setDebug(true);
	    } else if (isArgLog(arg.trim())) {
		setLogLevel(it.next().trim());
	    } else if (isArgModules(arg.trim())) {
		// Splits on commas and the whitespace around them, e.g. " core , billing " trims to "core
		// , billing" and yields [core, billing].
		setModules(it.next().trim().split("\\s*,\\s*"));
	    } else if (isArgSchemas(arg.trim())) {
		setSchemas(it.next().trim().split("\\s*,\\s*"));
	    } else if (isArgHelp(arg.trim())) {
		printHelp = true;
	    } else {
		printHelp = true;
	    }
	}
	// printHelp exits the process, so readArgs does not return once help is triggered.
	if (printHelp) {
	    printHelp();
	}

	return this;
    }

    private void printHelp() {
	StringBuilder sb = new StringBuilder();
	sb.append("Specific options:").append(System.lineSeparator());
    sb.append("    -sc, --schemas    Defines schemas for properties").append(System.lineSeparator());
    sb.append("    -md, --modules    Defines modules for for execution").append(System.lineSeparator());
    sb.append("    -s, --sgbd        Defines the sgbd for liquibase to use").append(System.lineSeparator());
    sb.append("    -d, --database    Database name").append(System.lineSeparator());
    sb.append("    -H  --host        Host Address").append(System.lineSeparator());
    sb.append("    -P  --port        Port").append(System.lineSeparator());
    sb.append("    -u, --username    Username").append(System.lineSeparator());
    sb.append("    -p, --password    Password").append(System.lineSeparator());
	sb.append("        --action      Action to be executed by liquibase. Default action: update").append(System.lineSeparator());
    sb.append("    -nb,--no-bin      Except binary database").append(System.lineSeparator());
    sb.append("    -b, --bin         Only binary database").append(System.lineSeparator());
    sb.append("        --debug       Print the command instead of executing it").append(System.lineSeparator());
    sb.append("    -l, --log         Log in INFO mod").append(System.lineSeparator());
    sb.append("    -h, --help        Show this message").append(System.lineSeparator());

	System.out.println(sb.toString());
	// Exits with -1 even when help was requested explicitly.
	System.exit(-1);
    }

    private void execute() throws CommandLineParsingException, IOException, LiquibaseException {
	// Each schema becomes a system property schema.<schema>.name; for example schema App gives
	// schema.App.name = app, while on ORACLE with username scott it gives SCOTT_APP.
	for (String schema : schemas) {
	    String propertyValue = schema.toLowerCase();
	    if(sgbd.equals(SGBDs.ORACLE)){
	    	propertyValue = String.format("%s_%s", resolvedUsername(), schema).toUpperCase();
	    }
	    String propertyName = String.format("schema.%s.name", schema);
        System.out.println(String.format("setting property %s = %s", propertyName, propertyValue));
	    setProperty(propertyName, propertyValue);
	}
	List<String> resolvedArgs = new ArrayList<>();
	// Inserting each argument at index 0 reverses their order, giving driver, url, username,
	// password, logLevel and finally the action, so every option comes before the command; exec
	// later prepends --changeLogFile.
	resolvedArgs.add(0, action);
	resolvedArgs.add(0, "--logLevel=" + logLevel);
	resolvedArgs.add(0, "--password=" + resolvedPassword());
	resolvedArgs.add(0, "--username=" + resolvedUsername());
	resolvedArgs.add(0, "--url=" + sgbd.jdbcUrlFor(resolvedHost(), resolvedPort(), resolvedDatabase()));
	resolvedArgs.add(0, "--driver=" + sgbd.getDriverClassName());
	// With only --no-bin the _bin pass is skipped, and with only --bin the main pass is skipped.
	boolean bothFalse = ! (nonBinaryOnly || binaryOnly);
	for (String module : modules) {
	    if (nonBinaryOnly || bothFalse) {
		exec(resolvedArgs, module);
	    }
	    if (binaryOnly || bothFalse) {
		// the binary database arguments are derived per module, leaving the base arguments untouched
		List<String> binArgs = new ArrayList<>(resolvedArgs);
		if (sgbd.equals(SGBDs.ORACLE)) {
		    // The argument is found by rebuilding the same string, which relies on
		    // resolvedUsername returning what it returned when resolvedArgs was built. On ORACLE
		    // the binary database is a separate user: scott becomes scott_bin.
		    int usernameIndex = binArgs.indexOf("--username=" + resolvedUsername());
		    binArgs.remove(usernameIndex);
		    binArgs.add(usernameIndex, "--username=" + resolvedUsername() + "_bin");
		} else {
		    int urlIndex = binArgs.indexOf("--url=" + sgbd.jdbcUrlFor(resolvedHost(), resolvedPort(), resolvedDatabase()));
		    binArgs.remove(urlIndex);
		    binArgs.add(urlIndex, "--url=" + sgbd.jdbcUrlFor(resolvedHost(), resolvedPort(), resolvedDatabase()+"_bin"));
		}
		// The bin suffix makes exec load the changelog from the <module>-bin directory.
		exec(binArgs, module, "bin");
	    }
	}
    }

    /**
     * Only ORACLE gets a default name, xe, for a null or blank database; other SGBDs get the value
     * unchanged.
     */
    private String resolvedDatabase() {
	String database = this.database;
	if ((database == null || database.trim().isEmpty()) && ORACLE.equals(sgbd)) {
	    database = "xe";
	}
	return database;
    }

    /**
     * Only POSTGRESQL falls back to postgres for a null or blank password; other SGBDs get the
     * value unchanged, possibly null.
     */
    private String resolvedPassword() {
	String password = this.password;
	if ((password == null || password.trim().isEmpty()) && POSTGRESQL.equals(sgbd)) {
	    password = "postgres";
	}
	return password;
    }

    /**
     * Same fallback rule as resolvedPassword: only POSTGRESQL defaults to postgres.
     */
    private String resolvedUsername() {
	String username = this.username;
	if ((username == null || username.trim().isEmpty()) && POSTGRESQL.equals(sgbd)) {
	    username = "postgres";
	}
	return username;
    }

    /**
     * An explicit port is parsed with Integer.valueOf, so non-numeric text throws
     * NumberFormatException. Without one the SGBD's default is used, and 0 when no SGBD is set.
     */
    private Integer resolvedPort() {
	Integer port = 0;
	if (this.port != null && !this.port.trim().isEmpty()) {
	    port = Integer.valueOf(this.port);
	} else if (ORACLE.equals(sgbd)) {
	    port = 1511;
	} else if (POSTGRESQL.equals(sgbd)) {
	    port = 5432;
	} else if (SQLSERVER.equals(sgbd)) {
	    port = 1433;
	}
	return port;
    }

    /**
     * Falls back to the loopback address for every SGBD.
     */
    private String resolvedHost() {
	String host = this.host;
	if (host == null || host.trim().isEmpty()) {
	    host = "127.0.0.1";
	}
	return host;
    }

    private void exec(List<String> args, String module) throws CommandLineParsingException, IOException, LiquibaseException {
	exec(args, module, null);
    }

    /**
     * A null pathSuffix selects <module>/master.xml, otherwise <module>-<suffix>/master.xml, e.g.
     * module core with bin gives core-bin/master.xml. The system class loader opens the file and
     * the stream is closed at once: the lookup only proves the changelog exists, and a missing one
     * raises SetupException before Liquibase runs.
     */
    private void exec(final List<String> args, final String module, final String pathSuffix) throws CommandLineParsingException, IOException, LiquibaseException {
	// Copied so the prepended --changeLogFile stays out of the caller's list, which is reused for
	// every module.
	List<String> moduleArgs = new ArrayList<>(args);
	final String baseFilePath = MessageFormat.format("{0}{1}/master.xml", module, pathSuffix == null ? "" : "-"+pathSuffix);
	InputStream resourceAsStream = ClassLoader.getSystemClassLoader().getResourceAsStream(baseFilePath);
	if (resourceAsStream == null) {
	    throw new SetupException(MessageFormat.format("{0} does not exist", baseFilePath));
	}
	resourceAsStream.close();
	moduleArgs.add(0, "--changeLogFile="+baseFilePath);
	// The command is echoed with the password masked, also in debug mode, where it is then not
	// executed.
	System.out.println(toString(moduleArgs));
	if (!debug) {
	    Main.run(moduleArgs.toArray(new String[] {}));
	}

    }

    private static String toString(List<String> args) {
	return toString(args, " ");
    }

    /**
     * Masks any --password=... token before joining, e.g. [--username=u, --password=x] gives
     * "--username=u --password=*****".
     */
    private static String toString(List<String> args, String separator) {
	StringBuilder sb = new StringBuilder();
	boolean firstArg = true;
	for (String arg : args) {
	    if (arg.matches("--password=.*")) {
		arg = "--password=*****";
	    }
	    if (!firstArg) {
		sb.append(separator);
	    }
	    sb.append(arg);
	    firstArg = false;
	}
	return sb.toString();
    }

    /**
     * Each isArg* helper compares the trimmed token exactly and case-sensitively with its short
     * and long forms.
     */
    private static boolean isArgSchemas(String arg) {
	return asList("-sc", "--schemas").contains(arg);
    }

    private static boolean isArgModules(String arg) {
	return asList("-md", "--modules").contains(arg);
    }

    private static boolean isArgHelp(String arg) {
	return asList("-h", "--help").contains(arg);
    }

    private static boolean isArgLog(String arg) {
	return asList("-l", "--log").contains(arg);
    }

    private static boolean isArgDebug(String arg) {
	return asList("--debug").contains(arg);
    }

    private static boolean isArgNonBinaryOnly(String arg) {
	return asList("-nb", "--no-bin").contains(arg);
    }

    private static boolean isArgBinaryOnly(String arg) {
	return asList("-b", "--bin").contains(arg);
    }

    private static boolean isArgAction(String arg) {
	return asList("-a", "--action").contains(arg);
    }

    private static boolean isArgPassword(String arg) {
	return asList("-p", "--password").contains(arg);
    }

    private static boolean isArgUsername(String arg) {
	return asList("-u", "--username").contains(arg);
    }

    private static boolean isArgPort(String arg) {
	return asList("-P", "--port").contains(arg);
    }

    private static boolean isArgHost(String arg) {
	return asList("-H", "--host").contains(arg);
    }

    private static boolean isArgDatabase(String arg) {
	return asList("-d", "--database").contains(arg);
    }

    private static boolean isArgSgbd(String arg) {
	return asList("-s", "--sgbd").contains(arg);
    }

    /**
     * readArgs goes through the setters, while execute and the resolved* methods read the fields
     * directly.
     */
    private Sgbd getSgbd() {
        return sgbd;
    }

    private String getDatabase() {
        return database;
    }

    private String getHost() {
        return host;
    }

    private String getPort() {
        return port;
    }

    private String getUsername() {
        return username;
    }

    private String getPassword() {
        return password;
    }

    private String getAction() {
        return action;
    }

    private boolean isDebug() {
        return debug;
    }

    private String getLogLevel() {
        return logLevel;
    }

    private boolean isBinaryOnly() {
        return binaryOnly;
    }

    private boolean isNonBinaryOnly() {
        return nonBinaryOnly;
    }

    private String[] getModules() {
        return modules;
    }

    private String[] getSchemas() {
        return schemas;
    }

    private void setSgbd(Sgbd sgbd) {
        this.sgbd = sgbd;
    }

    private void setDatabase(String database) {
        this.database = database;
    }

    private void setHost(String host) {
        this.host = host;
    }

    private void setPort(String port) {
        this.port = port;
    }

    private void setUsername(String username) {
        this.username = username;
    }

    private void setPassword(String password) {
        this.password = password;
    }

    private void setAction(String action) {
        this.action = action;
    }

    private void setDebug(boolean debug) {
        this.debug = debug;
    }

    private void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    private void setBinaryOnly(boolean binaryOnly) {
        this.binaryOnly = binaryOnly;
    }

    private void setNonBinaryOnly(boolean nonBinaryOnly) {
        this.nonBinaryOnly = nonBinaryOnly;
    }

    private void setModules(String[] modules) {
        this.modules = modules;
    }

    private void setSchemas(String[] schemas) {
        this.schemas = schemas;
    }

}
