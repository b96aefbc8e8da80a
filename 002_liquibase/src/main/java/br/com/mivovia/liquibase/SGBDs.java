/*
 * Lists the supported database kinds, each with a canonical name, aliases and a JDBC URL template
 * whose {host}, {port} and {database} placeholders jdbcUrlFor fills. fromString maps command-line
 * text to a constant, and the driver class is found by asking DriverManager which registered
 * driver accepts a URL built from the template.
 */
package br.com.mivovia.liquibase;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

enum SGBDs implements Sgbd {

    ORACLE("oracle", "jdbc:oracle:thin:@{host}:{port}/{database}", Arrays.asList("xe")),
    SQLSERVER("sqlserver", "jdbc:sqlserver://{host}:{port};databaseName={database}", Arrays.asList("mssql", "sqlserver")),
    POSTGRESQL("postgresql", "jdbc:postgresql://{host}:{port}/{database}", Arrays.asList("postgres"));

    private final String urlPattern;
    private final String name;
    private final List<String> aliases;

    private SGBDs(String name, String urlPattern) {
	this(name, urlPattern, Collections.emptyList());
    }

    private SGBDs(String name, String urlPattern, List<String> aliases) {
	this.name = name;
	this.urlPattern = urlPattern;
	this.aliases = Collections.unmodifiableList(aliases);
    }

    @Override
    public String jdbcUrlFor(String host, int port, String database) {
	return urlPattern
		.replace("{host}", host)
		.replace("{port}", String.valueOf(port))
		.replace("{database}", database);
    }

    public static SGBDs fromString(String text) {
	SGBDs result = null;
	for (SGBDs sgbd : SGBDs.values()) {
	    // Matching is exact and case-sensitive; mssql maps to SQLSERVER, and unknown text throws
	    // RuntimeException.
	    if (sgbd.getName().equals(text) || sgbd.getAliases().contains(text)) {
		result = sgbd;
		break;
	    }
	}
	if (result == null) {
	    throw new RuntimeException("SGBD not found " + text);
	}
	return result;
    }

    @Override
    public String getDriverClassName() {
	if(getDriverClass() != null) {
	    return getDriverClass().getName();
	}
	return null;
    }

    @Override
    public Class<? extends Driver> getDriverClass() {
	try {
	    // The sample values only form a URL of the right shape; getDriver throws SQLException when
	    // no registered driver accepts it, so null is returned and getDriverClassName passes null
	    // on.
	    return DriverManager.getDriver(jdbcUrlFor("127.0.0.1", 5432, "database")).getClass();
	} catch (SQLException e) {
	    return null;
	}
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getAliases() {
        return aliases;
    }


}
