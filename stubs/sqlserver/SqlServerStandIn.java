/*
 * Stand-in for SQL Server, for the tests only (SQL Server cannot be had on these machines).
 * It is not the real server: an in-memory H2 database in MSSQLServer mode does the work, behind a
 * connection whose metadata says "Microsoft SQL Server", major version 10 (2008), and with the
 * sys catalog views that SQLServerTextMigrator reads, made over H2's own INFORMATION_SCHEMA.
 * A CLOB column stands for TEXT and has system_type_id 35 as a TEXT column has on SQL Server.
 */
package sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class SqlServerStandIn {

    private SqlServerStandIn() {
    }

    /**
     * A connection to a new in-memory database with the given name.
     */
    public static Connection connect(String name) throws SQLException {
	Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE");
	try (Statement st = h2.createStatement()) {
	    st.execute("CREATE SCHEMA sys");
	    // SQL Server's default collation compares names without case, so LIKE 'JBPM_%' finds jbpm_log.
	    st.execute("CREATE VIEW sys.all_objects AS SELECT table_schema || '.' || table_name AS object_id,"
		    + " CAST(table_name AS VARCHAR_IGNORECASE) AS name, table_schema AS schema_id FROM information_schema.tables");
	    st.execute("CREATE VIEW sys.all_columns AS SELECT table_schema || '.' || table_name AS object_id, column_name AS name,"
		    + " CASE WHEN data_type = 'character large object' THEN 35 ELSE 0 END AS system_type_id FROM information_schema.columns");
	    st.execute("CREATE VIEW sys.schemas AS SELECT schema_name AS schema_id, schema_name AS name FROM information_schema.schemata");
	}
	DatabaseMetaData metaData = h2.getMetaData();
	DatabaseMetaData sqlServerMetaData = proxy(DatabaseMetaData.class, (method, args) -> {
	    switch (method.getName()) {
	    case "getDatabaseProductName":
		return "Microsoft SQL Server";
	    case "getDatabaseMajorVersion":
		return 10;
	    default:
		return call(metaData, method, args);
	    }
	});
	return proxy(Connection.class, (method, args) -> "getMetaData".equals(method.getName()) ? sqlServerMetaData : call(h2, method, args));
    }

    private interface Handler {
	Object handle(Method method, Object[] args) throws Throwable;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
	return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> handler.handle(method, args)));
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
	try {
	    return method.invoke(target, args);
	} catch (InvocationTargetException e) {
	    throw e.getCause();
	}
    }
}
