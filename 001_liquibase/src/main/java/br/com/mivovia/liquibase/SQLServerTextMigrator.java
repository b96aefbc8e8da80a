/*
 * Converts SQL Server columns picked by getTableInfo's catalog query to NVARCHAR(MAX). The query
 * matches table names against 'tb_%', 'JBPM_%' and 'QRTZ_%', where '_' in LIKE matches any single
 * character. validate rejects any database that is not SQL Server or whose major version is below
 * 10. execute then issues one ALTER TABLE per TableInfo returned.
 */
package br.com.mivovia.liquibase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Migra todas as colunas do tipo TEXT para NVARCHAR(MAX), somente suportado no
 * SQL Server 2008+
 * 
 * 
 */
public class SQLServerTextMigrator implements CustomTaskChange {

	@Override
	public String getConfirmationMessage() {
		return "TEXT columns migrated to NVARCHAR(MAX)";
	}

	@Override
	public void setFileOpener(ResourceAccessor resourceAccessor) {

	}

	@Override
	public void setUp() throws SetupException {
	}

	@Override
	public ValidationErrors validate(Database database) {
		ValidationErrors errors = new ValidationErrors();
		try {
			// A major version of 10 is SQL Server 2008; the catalog's DatabaseException is turned
			// into an unchecked exception.
			if (!(database instanceof MSSQLDatabase) || database.getDatabaseMajorVersion() < 10) {
				errors.addError("Esta task só pode ser utilizada com o SQL Server >= 2008");
			}
			return errors;
		} catch (DatabaseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void execute(Database database) throws CustomChangeException {

		JdbcConnection connection = (JdbcConnection) database.getConnection();
		try {
			List<TableInfo> tableInfos = getTableInfo(connection);

			String sqlTemplate = "ALTER TABLE {0}.{1} ALTER COLUMN {2} NVARCHAR(MAX)";
			Statement st = connection.createStatement();
			for (TableInfo tableInfo : tableInfos) {
				// Fills in schema, table and column to build, for example, "ALTER TABLE dbo.tb_x
				// ALTER COLUMN ds NVARCHAR(MAX)". A failing statement ends the loop, and the
				// earlier columns stay altered.
				String sql = MessageFormat.format(sqlTemplate, tableInfo.schemaName, tableInfo.tableName, tableInfo.columnName);
				st.execute(sql);
			}
			st.close();
		} catch (DatabaseException | SQLException e) {
			throw new CustomChangeException(e);
		}
	}

	private List<TableInfo> getTableInfo(JdbcConnection connection) throws SQLException, DatabaseException {
		// Joining sys.schemas supplies each table's schema, so every ALTER names schema.table
		// explicitly.
		String sql = "SELECT o.name as table_name, s.name as schema_name, c.name as column_name " 
		           + "FROM sys.all_objects o "
		           + "INNER JOIN sys.all_columns c ON (c.object_id = o.object_id) "
		           + "INNER JOIN sys.schemas s ON (s.schema_id = o.schema_id) "
		           + "WHERE c.system_type_id = 35 AND (o.name LIKE 'tb_%' OR o.name LIKE 'JBPM_%' OR o.name LIKE 'QRTZ_%')";
		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery(sql);
		List<TableInfo> result = new ArrayList<>();

		while (rs.next()) {
			// The constructor takes table, schema, column, which differs from the order in the
			// SELECT list, so the arguments are read by alias.
			result.add(new TableInfo(rs.getString("table_name"), rs.getString("schema_name"), rs.getString("column_name")));
		}

		rs.close();
		st.close();

		// An empty list makes execute issue no statements.
		return result;
	}

}
