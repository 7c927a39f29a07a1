/*
 * Stand-in for an Oracle Database server: the Java functions behind the dictionary views and the
 * DBMS_* packages of oracle.sql, computed from H2's own catalog and data.
 */
package standin;

import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

import org.h2.tools.SimpleResultSet;

import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

public final class OracleDictionary {

	private static final CharacterSet AL32UTF8 = CharacterSet.make(CharacterSet.AL32UTF8_CHARSET);

	private OracleDictionary() {
	}

	/* Oracle's name of an H2 data type; a TIMESTAMP of no fractional seconds is a DATE */
	public static String oracleType(String h2Type, Integer datetimePrecision) {
		switch (h2Type) {
			case "NUMERIC": case "DECFLOAT": case "TINYINT": case "SMALLINT": case "INTEGER": case "BIGINT":
			case "REAL": case "DOUBLE PRECISION":
				return "NUMBER";
			case "CHARACTER VARYING":
				return "VARCHAR2";
			case "CHARACTER":
				return "CHAR";
			case "TIMESTAMP":
				return (datetimePrecision != null && datetimePrecision == 0) ? "DATE" : "TIMESTAMP";
			default:
				return h2Type;
		}
	}

	public static String sysContext(Connection conn, String namespace, String parameter) throws SQLException {
		// Only USERENV CON_NAME is answered, with H2's catalog name; any other namespace or
		// parameter gives null here, whereas Oracle's SYS_CONTEXT answers many USERENV parameters.
		return "USERENV".equalsIgnoreCase(namespace) && "CON_NAME".equalsIgnoreCase(parameter) ? conn.getCatalog() : null;
	}

	/* V$SGA and V$PARAMETER figures of the running JVM */
	public static Long jvmFigure(String name) throws Exception {
		// These figures are read from the JVM's memory, processor count and temp-directory block
		// size, not from database memory or block settings as on Oracle.
		switch (name) {
			case "Fixed Size": return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
			case "Variable Size": return Runtime.getRuntime().freeMemory();
			case "Database Buffers": return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			case "db_block_size": return Files.getFileStore(Paths.get(System.getProperty("java.io.tmpdir"))).getBlockSize();
			case "cpu_count": return (long) Runtime.getRuntime().availableProcessors();
			default: return null;
		}
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/* Smallest and largest value, number of distinct values, of nulls, and average length of a column */
	private static Object[] columnFigures(Connection conn, String table, String column) throws SQLException {
		String c = quote(column);
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT MIN(" + c + "), MAX(" + c + "), COUNT(DISTINCT " + c + "), COUNT(*) - COUNT(" + c
						+ "), AVG(OCTET_LENGTH(CAST(" + c + " AS VARCHAR))) FROM " + quote(table))) {
			rs.next();
			return new Object[] {rs.getObject(1), rs.getObject(2), rs.getLong(3), rs.getLong(4), rs.getBigDecimal(5)};
		}
	}

	/* LOW_VALUE or HIGH_VALUE: the column's smallest or largest value in Oracle's internal form */
	public static byte[] columnBound(Connection conn, String table, String column, boolean high) throws SQLException {
		Object value = columnFigures(conn, table, column)[high ? 1 : 0];
		if (value instanceof Number) {
			return new NUMBER(value).getBytes();
		} else if (value instanceof java.util.Date) {
			return new DATE(value).getBytes();
		}
		return (value == null) ? null : new CHAR(value.toString(), AL32UTF8).getBytes();
	}

	public static Long numDistinct(Connection conn, String table, String column) throws SQLException {
		return (Long) columnFigures(conn, table, column)[2];
	}

	/* A value in Oracle's internal form: a DATE, a NUMBER or else AL32UTF8 text, told apart by their formats */
	private static Object decodeRaw(byte[] raw) throws SQLException {
		if (raw == null) {
			return null;
		}
		int[] low = {100, 100, 1, 1, 1, 1, 1};
		int[] high = {199, 199, 12, 31, 24, 60, 60};
		boolean isDate = raw.length == 7;
		for (int i = 0; isDate && i < 7; i++) {
			isDate = (raw[i] & 0xff) >= low[i] && (raw[i] & 0xff) <= high[i];
		}
		if (isDate) {
			return new DATE(raw).timestampValue();
		}
		try {
			BigDecimal number = new NUMBER(raw).bigDecimalValue();
			if (Arrays.equals(new NUMBER(number).getBytes(), raw)) {
				return number;
			}
		} catch (RuntimeException | SQLException notANumber) {
			/* text */
		}
		return new CHAR(raw, AL32UTF8).stringValue();
	}

	/* H2 first calls a function that returns a result set to learn its columns */
	private static boolean isColumnList(Connection conn) throws SQLException {
		return conn.getMetaData().getURL().equals("jdbc:columnlist:connection");
	}

	/* The OUT parameters of a {call} are read from the columns of the row that the function returns */
	private static ResultSet outRow(Connection conn, int[] types, Object... values) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		for (int i = 0; i < types.length; i++) {
			rs.addColumn("P" + (i + 1), types[i], 0, 0);
		}
		if (!isColumnList(conn)) {
			rs.addRow(values);
		}
		return rs;
	}

	public static ResultSet convertRawValue(Connection conn, byte[] raw, Object value) throws SQLException {
		Object decoded = decodeRaw(raw);
		int type = (decoded instanceof BigDecimal) ? Types.NUMERIC : (decoded instanceof java.util.Date) ? Types.TIMESTAMP : Types.VARCHAR;
		return outRow(conn, new int[] {Types.VARBINARY, type}, raw, decoded);
	}

	public static String getDDL(Connection conn, String objectType, String name) throws SQLException {
		// Every objectType gets CREATE TABLE text from the H2 columns, listing only names, types
		// and NOT NULL, whereas Oracle's DBMS_METADATA.GET_DDL handles many object types and
		// fuller DDL.
		StringBuilder ddl = new StringBuilder("CREATE TABLE " + quote(name) + " (");
		try (PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, DATETIME_PRECISION, CHARACTER_MAXIMUM_LENGTH,"
				+ " NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				String separator = "\n\t";
				while (rs.next()) {
					String type = oracleType(rs.getString(2), rs.getInt(3));
					if (type.equals("NUMBER") && rs.getString(2).equals("NUMERIC") && rs.getInt(5) <= 38) {
						type += "(" + rs.getInt(5) + "," + rs.getInt(6) + ")";
					} else if (type.equals("VARCHAR2") || type.equals("CHAR")) {
						type += "(" + rs.getLong(4) + ")";
					} else if (type.equals("TIMESTAMP")) {
						type += "(" + rs.getInt(3) + ")";
					}
					ddl.append(separator).append(quote(rs.getString(1))).append(' ').append(type)
							.append(rs.getString(7).equals("NO") ? " NOT NULL" : "");
					separator = ",\n\t";
				}
				if (separator.equals("\n\t")) {
					throw new SQLException("ORA-31603: object \"" + name + "\" of type " + objectType + " not found", "99999", 31603);
				}
			}
		}
		return ddl.append("\n)").toString();
	}

	public static void setTableStats(Connection conn, String owner, String table, String partition, String statTab, String statId,
			Long numRows, Long numBlocks, Long avgRowLength) throws SQLException {
		// owner, partition, statTab and statId are ignored and figures are keyed by table name
		// alone, whereas Oracle's DBMS_STATS.SET_TABLE_STATS uses them to pick the schema,
		// partition or statistics table.
		try (PreparedStatement ps = conn.prepareStatement("MERGE INTO STANDIN.TABLE_STATS KEY(TABLE_NAME) VALUES (?, ?, ?, ?)")) {
			ps.setString(1, table.toUpperCase());
			ps.setObject(2, numRows);
			ps.setObject(3, numBlocks);
			ps.setObject(4, avgRowLength);
			ps.execute();
		}
	}

	public static ResultSet getTableStats(Connection conn, String owner, String table, String partition, String statTab, String statId,
			Object numRows, Object numBlocks, Object avgRowLength, String statOwner, Object cachedBlocks, Object cacheHit) throws SQLException {
		int v = Types.VARCHAR, n = Types.NUMERIC;
		Object[] stats = new Object[3];
		try (PreparedStatement ps = conn.prepareStatement("SELECT NUM_ROWS, BLOCKS, AVG_ROW_LEN FROM USER_TABLES WHERE TABLE_NAME = UPPER(?)")) {
			ps.setString(1, table);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					for (int i = 0; i < 3; i++) {
						stats[i] = rs.getObject(i + 1);
					}
				}
			}
		}
		return outRow(conn, new int[] {v, v, v, v, v, n, n, n, v, n, n},
				owner, table, partition, statTab, statId, stats[0], stats[1], stats[2], statOwner, null, null);
	}

	public static ResultSet getColumnStats(Connection conn, String owner, String table, String column, String partition, String statTab,
			String statId, Object distinct, Object density, Object nulls, Object statRec, Object avgColumnLength, String statOwner)
			throws SQLException {
		int v = Types.VARCHAR, n = Types.NUMERIC;
		Object[] figures = isColumnList(conn) ? new Object[5]
				: columnFigures(conn, table.toUpperCase(), column.toUpperCase());
		Long ndv = (Long) figures[2];
		BigDecimal densityValue = (ndv == null || ndv == 0) ? BigDecimal.ZERO : BigDecimal.ONE.divide(BigDecimal.valueOf(ndv), 10, RoundingMode.HALF_UP);
		return outRow(conn, new int[] {v, v, v, v, v, v, n, n, n, v, n, v},
				owner, table, column, partition, statTab, statId, ndv, densityValue, figures[3], null, figures[4], statOwner);
	}

	private static void setSessionInfo(Connection conn, String column, String value) throws SQLException {
		try (Statement st = conn.createStatement();
				PreparedStatement ps = conn.prepareStatement("UPDATE STANDIN.SESSION_INFO SET " + column + " = ? WHERE SID = SESSION_ID()")) {
			st.execute("MERGE INTO STANDIN.SESSION_INFO S USING DUAL ON S.SID = SESSION_ID() WHEN NOT MATCHED THEN INSERT (SID) VALUES (SESSION_ID())");
			ps.setString(1, value);
			ps.execute();
		}
	}

	public static void setModule(Connection conn, String module, String action) throws SQLException {
		// action is ignored in this stub, whereas Oracle's DBMS_APPLICATION_INFO.SET_MODULE
		// records it as well.
		setSessionInfo(conn, "MODULE", module);
	}

	public static void setClientInfo(Connection conn, String clientInfo) throws SQLException {
		setSessionInfo(conn, "CLIENT_INFO", clientInfo);
	}
}
