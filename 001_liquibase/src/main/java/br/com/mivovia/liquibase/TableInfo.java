/*
 * Holds the table, schema and column names of one catalog column that SQLServerTextMigrator builds
 * an ALTER statement from.
 */
package br.com.mivovia.liquibase;

class TableInfo {

	String tableName;
	String schemaName;
	String columnName;

	public TableInfo(String tableName, String schemaName, String columnName) {
		this.tableName = tableName;
		this.schemaName = schemaName;
		this.columnName = columnName;
	}

}
