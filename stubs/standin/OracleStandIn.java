/*
 * Stand-in for an Oracle Database server: a JDBC driver for the URL jdbc:standin:oracle that opens an
 * in-process H2 database in Oracle mode and creates in it, once, the Oracle dictionary views and packages
 * of oracle.sql. Its connections implement oracle.jdbc.OracleConnection and report Oracle's type names.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;

public final class OracleStandIn implements Driver {

	public static final String URL = "jdbc:standin:oracle";
	public static final String USER = "sa";
	private static final String H2_URL = "jdbc:h2:mem:orcl;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

	private static final List<Class<?>> WRAPPED = Arrays.<Class<?>>asList(Statement.class, PreparedStatement.class,
			CallableStatement.class, ResultSet.class, ResultSetMetaData.class);
	private static boolean dictionaryCreated = false;

	static {
		try {
			DriverManager.registerDriver(new OracleStandIn());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static OracleConnection getConnection() throws SQLException {
		return (OracleConnection) DriverManager.getConnection(URL, USER, "");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection connection = DriverManager.getConnection(H2_URL, info);
		synchronized (OracleStandIn.class) {
			if (!dictionaryCreated) {
				try (Statement st = connection.createStatement()) {
					st.execute("RUNSCRIPT FROM 'classpath:standin/oracle.sql'");
				}
				dictionaryCreated = true;
			}
		}
		return (Connection) wrap(connection, OracleConnection.class);
	}

	private static Object wrap(Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			// This stub drops every setSessionTimeZone call, whereas Oracle's driver sets the
			// session's time zone.
			if (method.getName().equals("setSessionTimeZone")) {
				return null; /* as on Oracle, the session's zone leaves DATE values alone */
			}
			// OracleConnection methods that H2's connection lacks throw
			// SQLFeatureNotSupportedException here, where Oracle's driver implements them.
			if (!method.getDeclaringClass().isInstance(target)) {
				throw new SQLFeatureNotSupportedException(method.getName() + " is not supported by the Oracle stand-in");
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (method.getName().equals("getColumnTypeName")) {
				return OracleDictionary.oracleType((String) result, ((ResultSetMetaData) target).getScale((Integer) args[0]));
			}
			return (result != null && WRAPPED.contains(method.getReturnType())) ? wrap(result, method.getReturnType()) : result;
		});
	}

	public boolean acceptsURL(String url) {
		return url.startsWith(URL);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
