/*
 * Creates three tables with CLOB columns through SqlServerStandIn.connect, wraps that connection
 * in Liquibase's MSSQLDatabase, and then validates and executes SQLServerTextMigrator. Afterwards
 * it reads every column type back from information_schema. The expected list shows that only the
 * text columns of tb_processo and JBPM_LOG become character varying. The text column of outra
 * keeps its large object type, and the integer columns are left as they were.
 */
package br.com.mivovia.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.database.core.MSSQLDatabase;
import liquibase.database.jvm.JdbcConnection;

import org.junit.jupiter.api.Test;

import sqlserver.SqlServerStandIn;

/**
 * Runs the migrator against Liquibase's real MSSQLDatabase, connected to the SQL Server stand-in
 * in stubs/.
 */
class SQLServerTextMigratorTest {

    @Test
    void convertsTheTextColumnsOfTbAndJbpmTablesOnly() throws Exception {
	Connection standIn = SqlServerStandIn.connect("text_migrator");
	try (Statement st = standIn.createStatement()) {
	    st.execute("CREATE TABLE tb_processo (id_processo INT, ds_texto CLOB)");
	    // The upper-case name is stored in lower case because the connection uses
	    // DATABASE_TO_LOWER, which is why the expected list reads jbpm_log.
	    st.execute("CREATE TABLE JBPM_LOG (ID_ INT, MESSAGE_ CLOB)");
	    st.execute("CREATE TABLE outra (ds_texto CLOB)");
	}
	MSSQLDatabase database = new MSSQLDatabase();
	database.setConnection(new JdbcConnection(standIn));
	SQLServerTextMigrator migrator = new SQLServerTextMigrator();

	// Validation passes because the connection's metadata reports Microsoft SQL Server, major
	// version 10.
	assertFalse(migrator.validate(database).hasErrors());
	migrator.execute(database);

	List<String> columns = new ArrayList<>();
	try (Statement st = standIn.createStatement();
		ResultSet rs = st.executeQuery("SELECT table_name, column_name, data_type FROM information_schema.columns"
			+ " WHERE table_schema = 'public' ORDER BY table_name, column_name")) {
	    while (rs.next()) {
		columns.add(rs.getString(1) + "." + rs.getString(2) + " " + rs.getString(3));
	    }
	}
	assertEquals(Arrays.asList("jbpm_log.id_ integer", "jbpm_log.message_ character varying", "outra.ds_texto character large object",
		"tb_processo.ds_texto character varying", "tb_processo.id_processo integer"), columns);
	// Closing the connection also closes the H2 connection behind it, the only one open on the
	// in-memory database text_migrator.
	standIn.close();
    }
}
