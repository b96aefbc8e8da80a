/*
 * Liquibase custom task that gives each row found by a query a new random UUID. execute runs
 * primaryKeySql and collects the first column of every result row as a Number. It then runs sql
 * once per collected id and commits. Both SQL strings come from setters and must be set before
 * execute.
 */
package br.com.mivovia.liquibase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class UUIDGenerator implements CustomTaskChange {

	/**
	 * Two placeholders: the new UUID first, then the row key.
	 */
	private String sql;
	/**
	 * The first column must be numeric, or the cast in execute fails.
	 */
	private String primaryKeySql;
	private ResourceAccessor resourceAccessor;

	public UUIDGenerator() {
	}

	public String getConfirmationMessage() {
		return "UUID Generator executed " + sql;
	}

	public void setUp() throws SetupException {

	}

	public void setFileOpener(ResourceAccessor resourceAccessor) {
		this.resourceAccessor = resourceAccessor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see liquibase.change.custom.CustomTaskChange#validate(liquibase.database.Database )
	 */
	public ValidationErrors validate(Database database) {
		return new ValidationErrors();
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getPrimaryKeySql() {
		return primaryKeySql;
	}

	public void setPrimaryKeySql(String primaryKeySql) {
		this.primaryKeySql = primaryKeySql;
	}

	public void execute(Database database) throws CustomChangeException {
		JdbcConnection connection = (JdbcConnection) database.getConnection();
		try {
			Statement primaryKeys = connection.createStatement();
			primaryKeys.execute(primaryKeySql);
			// Keys are buffered so the select is closed before any update runs.
			List<Number> ids = new ArrayList<Number>();
			ResultSet rs = primaryKeys.getResultSet();
			while (rs.next()) {
				ids.add((Number)rs.getObject(1));
			}
			rs.close();
			primaryKeys.close();
			
			PreparedStatement update = connection.prepareStatement(sql);
			for (Number id : ids) {
				// Each row gets its own UUID. No update runs when the query returns no rows.
				update.setObject(1, UUID.randomUUID());
				update.setObject(2, id);
				update.execute();
			}
			update.close();
			database.commit();
		} catch (DatabaseException | SQLException e) {
			// Wrapping the error lets Liquibase report the change as failed.
			throw new CustomChangeException(e);
		}
	}
}
