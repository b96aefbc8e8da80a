/*
 * Describes a database kind by name and aliases, how its JDBC URL is built, and its JDBC driver
 * class.
 */
package br.com.mivovia.liquibase;

import java.sql.Driver;
import java.util.List;

interface Sgbd {

    String jdbcUrlFor(String host, int port, String database);
    String getName();
    List<String> getAliases();
    String getDriverClassName();
    Class<? extends Driver> getDriverClass();
}
