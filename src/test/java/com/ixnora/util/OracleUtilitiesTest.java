/*
 * Exercises OracleUtilities through one shared connection from OracleStandIn. A table EMP with
 * three rows, an index and a sequence are created once before all tests, and each test reads
 * metadata, statistics or data back through the utility calls and compares it with what was
 * inserted. Tables made along the way (the copies, SHIFTS) are left in place, so their names must
 * not repeat across tests. One test wraps the connection in a proxy to count statements; another
 * builds a wallet archive and checks the system properties set from it.
 */
package com.ixnora.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixnora.util.OracleUtilities.ColumnAttributes;
import com.ixnora.util.OracleUtilities.OracleColumnStatistic;
import com.ixnora.util.OracleUtilities.OracleInfo;
import com.ixnora.util.OracleUtilities.OraclePlatform;
import com.ixnora.util.OracleUtilities.OracleTableStatistic;
import com.ixnora.util.OracleUtilities.TableAttributes;

import oracle.jdbc.OracleConnection;
import oracle.security.pki.OracleWallet;
import standin.OracleStandIn;

/*
 * OracleUtilities against the Oracle stand-in of stubs/, and against a local port where nothing listens.
 */
public class OracleUtilitiesTest {

	/**
	 * Used wherever a connection attempt has to fail.
	 */
	private static final String NOWHERE = "jdbc:oracle:thin:@//localhost:1/ORCL";
	/**
	 * Shared by every test and closed once in close(); tests must not close it themselves.
	 */
	private static Connection connection;

	@BeforeAll
	static void createTable() throws SQLException {
		connection = OracleStandIn.getConnection();
		try (Statement st = connection.createStatement()) {
			st.execute("CREATE TABLE EMP (ID NUMBER(6) NOT NULL, NAME VARCHAR2(20), HIRED DATE)");
			// Rows go in out of ID order and one row is NULL past its ID, so low and high values,
			// distinct counts, null counts and ordering can each be checked; the double quotes
			// inside one name test how quoting is handled.
			st.execute("INSERT INTO EMP VALUES (3, 'Cy \"C\"', DATE '2024-03-01'), (1, 'Ada', DATE '2024-01-15'), (2, NULL, NULL)");
			st.execute("CREATE INDEX EMP_NAME ON EMP (NAME)");
			// Read back by getSequenceMetaData in describeTablesAndColumns.
			st.execute("CREATE SEQUENCE EMP_SEQ START WITH 5");
		}
	}

	@AfterAll
	static void close() throws SQLException {
		connection.close();
	}

	@Test
	void connectToNothingGivesTheDriversMessage() {
		assertFalse(OracleUtilities.isValidConnection("scott", "tiger", NOWHERE));
		String message = OracleUtilities.getConnectionValidity("scott", "tiger", NOWHERE);
		assertNotEquals("Valid", message);
		// The text is whatever the driver reports, which depends on how the connection fails, so
		// either form is accepted.
		assertTrue(message.contains("ORA-") || message.contains("IO Error"), message);
		// The no-argument overload is expected to throw here instead of returning null.
		assertThrows(SQLException.class, OracleUtilities::getConnection);
	}

	@Test
	void describeTheDatabase() throws SQLException {
		Map<OracleInfo, String> info = OracleUtilities.getDatabaseInfo(connection);
		// One entry per OracleInfo constant, including those not checked below.
		assertEquals(OracleInfo.values().length, info.size());
		assertEquals(Integer.toString(Runtime.getRuntime().availableProcessors()), info.get(OracleInfo.CPU_COUNT));
		assertEquals("1", info.get(OracleInfo.INSTANCE_COUNT));
		// The map holds text, so sizes are parsed before being compared.
		assertTrue(Long.parseLong(info.get(OracleInfo.SGA_SIZE)) >= Long.parseLong(info.get(OracleInfo.BUFFER_CACHE_SIZE)));
		assertTrue(Integer.parseInt(info.get(OracleInfo.BLOCK_SIZE)) > 0);
		assertEquals(OraclePlatform.ON_PREMISES, OracleUtilities.getPlatform(connection));
		assertFalse(OracleUtilities.isContainerRoot(connection));
		assertEquals("TEMP", OracleUtilities.getDefaultTempTablespace(connection));
		assertEquals(1, OracleUtilities.getSequenceInstanceOffset(connection));
		assertTrue(OracleUtilities.doesUserExist(connection, "SA"));
		assertFalse(OracleUtilities.doesUserExist(connection, "NOBODY"));
		assertTrue(OracleUtilities.doesTablespaceExist(connection, "USERS"));
		assertFalse(OracleUtilities.doesTablespaceExist(connection, "NONE"));
		// Given in lower case; the check must still find the session's user.
		assertTrue(OracleUtilities.isUserLoggedOn(connection, "sa"));
	}

	@Test
	void describeTablesAndColumns() throws Exception {
		assertTrue(OracleUtilities.getTables(connection).contains("EMP"));
		// Lower-case table names are accepted, and columns come back in table order.
		assertEquals(Arrays.asList("ID", "NAME", "HIRED"), OracleUtilities.getColumns("emp", connection));
		assertEquals("VARCHAR2", OracleUtilities.getColumnType("emp", "name", connection));
		// An unknown column yields the text Unknown instead of an exception.
		assertEquals("Unknown", OracleUtilities.getColumnType("emp", "nothing", connection));

		Map<ColumnAttributes, Object> id = OracleUtilities.getColumnAttributes(connection, "EMP", "ID");
		assertEquals("NUMBER", id.get(ColumnAttributes.COL_TYPE));
		// Low and high values are typed by column: Long for NUMBER, java.sql.Date for DATE, String
		// for VARCHAR2.
		assertEquals(1L, id.get(ColumnAttributes.LOW_VALUE));
		assertEquals(3L, id.get(ColumnAttributes.HIGH_VALUE));
		assertEquals(3L, id.get(ColumnAttributes.NUM_DISTINCT));
		Map<ColumnAttributes, Object> hired = OracleUtilities.getColumnAttributes(connection, "EMP", "HIRED");
		assertEquals(Date.valueOf("2024-01-15"), hired.get(ColumnAttributes.LOW_VALUE));
		assertEquals(Date.valueOf("2024-03-01"), hired.get(ColumnAttributes.HIGH_VALUE));
		Map<ColumnAttributes, Object> name = OracleUtilities.getColumnAttributes(connection, "EMP", "NAME");
		assertEquals("Ada", name.get(ColumnAttributes.LOW_VALUE));
		assertEquals("Cy \"C\"", name.get(ColumnAttributes.HIGH_VALUE));
		// The NULL name is not counted, which leaves two distinct values.
		assertEquals(2L, name.get(ColumnAttributes.NUM_DISTINCT));
		// Cached values are joined by a bare comma, with the quoted name first.
		assertEquals("Cy \"C\",Ada", name.get(ColumnAttributes.CACHED_VALUES));

		assertEquals("NO", OracleUtilities.getTableAttributes(connection, "EMP").get(TableAttributes.PARTITIONED));
		assertFalse(OracleUtilities.isTablePartitioned("emp", connection));
		// For an unpartitioned table the list holds just the name as passed, in its original case.
		assertEquals(Arrays.asList("emp"), OracleUtilities.getTableOrPartitions("emp", connection));
		assertFalse(OracleUtilities.isIndexPartitioned("emp_name", connection));
		assertEquals("USERS", OracleUtilities.getTablesTableSpace(connection, "emp"));
		assertEquals(3, OracleUtilities.getRowCount(connection, "EMP"));
		assertEquals(3, OracleUtilities.getMaxVal(connection, "EMP", "ID"));
		assertEquals("EMP_SEQ", OracleUtilities.getSequenceMetaData(connection, "emp_seq").get("SEQUENCE_NAME"));
	}

	@Test
	void copyATablesStructure() throws SQLException {
		// The new table name is written quoted in the DDL.
		assertTrue(OracleUtilities.getDDLForTable(connection, "EMP", "EMP_DDL").startsWith("CREATE TABLE \"EMP_DDL\""));
		OracleUtilities.createEmptyTableCopy(connection, "EMP", "EMP_COPY");
		// Both overloads must produce the same columns and types, with no rows copied.
		OracleUtilities.createEmptyTableCopy(connection, "EMP", "EMP_COPY2", "USERS", true);
		for (String copy : new String[] {"EMP_COPY", "EMP_COPY2"}) {
			assertEquals(OracleUtilities.getColumns("EMP", connection), OracleUtilities.getColumns(copy, connection));
			assertEquals("NUMBER", OracleUtilities.getColumnType(copy, "ID", connection));
			assertEquals(0, OracleUtilities.getRowCount(connection, copy));
		}
	}

	@Test
	void setAndReadStatistics() throws SQLException {
		Map<OracleTableStatistic, Object> stats = new EnumMap<>(OracleTableStatistic.class);
		stats.put(OracleTableStatistic.OWNER_NAME, "SA");
		stats.put(OracleTableStatistic.TABLE_NAME, "EMP");
		stats.put(OracleTableStatistic.NUMBER_OF_ROWS, 1000L);
		stats.put(OracleTableStatistic.NUMBER_OF_BLOCKS, 20L);
		stats.put(OracleTableStatistic.AVERAGE_ROW_LENGTH, 42L);
		OracleUtilities.setTableStats(connection, stats);

		// The read-back map must hold exactly the five entries written, owner and table name
		// included.
		assertEquals(stats, new EnumMap<>(OracleUtilities.getTableStats(connection, "SA", "EMP")));
		Map<TableAttributes, Object> attributes = OracleUtilities.getTableAttributes(connection, "EMP");
		assertEquals(1000L, attributes.get(TableAttributes.NUM_ROWS));
		assertEquals(20L, attributes.get(TableAttributes.BLOCKS));
		assertEquals(42L, attributes.get(TableAttributes.AVG_ROW_LENGTH));

		Map<OracleColumnStatistic, Object> column = OracleUtilities.getColumnStatistic(connection, "SA", "EMP", "NAME");
		assertEquals(2L, column.get(OracleColumnStatistic.DISTINCT_VAUES));
		// 0.5 is one over the two distinct names.
		assertEquals(0.5, column.get(OracleColumnStatistic.DENSITY));
		// The one NULL name, from the row with ID 2.
		assertEquals(1L, column.get(OracleColumnStatistic.NO_OF_NULLS));
	}

	@Test
	void readTableData() throws Exception {
		HashMap<String, String> names = new HashMap<>();
		// This overload fills the caller's map, keyed by ID as text; the overload that returns a
		// map must give an equal one.
		OracleUtilities.cacheTable(connection, "EMP", "ID", "NAME", names);
		assertEquals("Ada", names.get("1"));
		assertEquals(names, OracleUtilities.cacheTable(connection, "EMP", "ID", "NAME"));
		List<String> ids = OracleUtilities.cacheTable(connection, "EMP", "ID");
		assertEquals(3, ids.size());
		// Distinct IDs come back as text, in descending order.
		assertEquals(Arrays.asList("3", "2", "1"), OracleUtilities.cacheColumnDistinctValues(connection, "EMP", "ID"));

		String data = OracleUtilities.getTableData(connection, "EMP", "|");
		// Every column is followed by the delimiter, the last too, and each row ends in a newline;
		// text is wrapped in double quotes with inner double quotes turned into single quotes,
		// dates show day, abbreviated month, year and time, and NULLs leave an empty field.
		assertTrue(data.contains("1|\"Ada\"|15 Jan 2024, 00:00:00|\n"), data);
		assertTrue(data.contains("3|\"Cy 'C'\"|1 Mar 2024, 00:00:00|\n"), data);
		assertTrue(data.contains("2|||\n"), data);
		// The byte form is UTF-16 big-endian, leaves text unquoted and writes dates as
		// year-month-day followed by the time.
		String bytes = new String(OracleUtilities.getTableByteData(connection, "EMP", "|"), StandardCharsets.UTF_16BE);
		assertTrue(bytes.startsWith("3|Cy \"C\"|2024-03-01 00:00:00|"), bytes);
		// The row with ID 1 follows the row that ends in a date, so rows keep insertion order
		// here.
		assertTrue(bytes.contains("00:00:00|\n1|Ada|"), bytes);
		// A missing table surfaces as an SQLException.
		assertThrows(SQLException.class, () -> OracleUtilities.getTableByteData(connection, "NOWHERE", "|"));

		try (Statement st = connection.createStatement()) {
			st.execute("CREATE TABLE SHIFTS (STARTS DATE)");
			st.execute("INSERT INTO SHIFTS VALUES (TIMESTAMP '2024-03-01 09:30:15')");
		}
		// A DATE column keeps its time of day, and the text form prints it.
		assertEquals("1 Mar 2024, 09:30:15|\n", OracleUtilities.getTableData(connection, "SHIFTS", "|"));
	}

	@Test
	void callsCloseTheStatementsTheyOpen() throws Exception {
		List<Statement> statements = new ArrayList<>();
		// Every call is forwarded to the shared connection, and any Statement returned, prepared
		// ones included, is recorded so that it can be checked afterwards.
		Connection tracking = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OracleConnection.class},
				(proxy, method, args) -> {
					try {
						Object result = method.invoke(connection, args);
						if (result instanceof Statement) {
							statements.add((Statement) result);
						}
						return result;
					} catch (InvocationTargetException e) {
						// Reflection wraps whatever the connection throws; rethrowing the cause
						// lets callers see the original SQLException.
						throw e.getCause();
					}
				});
		OracleUtilities.getTables(tracking);
		OracleUtilities.isUserLoggedOn(tracking, "sa");
		OracleUtilities.isIndexPartitioned("emp_name", tracking);
		OracleUtilities.getColumnStatistic(tracking, "SA", "EMP", "NAME");

		// Each of the four calls must open exactly one statement and close it before returning.
		assertEquals(4, statements.size());
		for (Statement statement : statements) {
			assertTrue(statement.isClosed(), statement.toString());
		}
	}

	@Test
	void tagTheSession() throws SQLException {
		// Module and client info must show up in V$SESSION, for this session alone.
		OracleUtilities.setModuleInfo(connection, "OracleUtilitiesTest");
		OracleUtilities.setClientInfo(connection, "tagged");
		try (Statement st = connection.createStatement();
				ResultSet rs = st.executeQuery("SELECT USERNAME, CLIENT_INFO FROM V$SESSION WHERE MODULE = 'OracleUtilitiesTest'")) {
			assertTrue(rs.next());
			assertEquals("SA", rs.getString(1));
			assertEquals("tagged", rs.getString(2));
			assertFalse(rs.next());
		}
	}

	@Test
	void setUpAnOracleCloudWallet(@TempDir Path dir) throws Exception {
		char[] password = "Wallet#Passw0rd".toCharArray();
		OracleWallet wallet = new OracleWallet();
		wallet.create(password);
		// A self-signed certificate with a 2048-bit key, valid for 365 days and with serial 1,
		// gives the wallet an entry to convert.
		wallet.createSelfSigned(new X500Principal("CN=adb.example"), 2048, 365, BigInteger.ONE);
		wallet.saveAs(dir.toString());
		wallet.createSSO();
		// The auto-login cwallet.sso is written beside ewallet.p12, and both go into the archive.
		wallet.saveSSO();
		Path zip = dir.resolve("Wallet_test.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (String file : new String[] {"cwallet.sso", "ewallet.p12"}) {
				out.putNextEntry(new ZipEntry(file));
				Files.copy(dir.resolve(file), out);
			}
		}

		// Given the wallet's password and the archive path, the call is expected to set the system
		// properties that are read below.
		OracleUtilities.setupSecureOracleCloudProperties("Wallet#Passw0rd", zip.toString());

		// The archive must be unpacked into the directory named by oracle.net.tns_admin.
		assertTrue(Files.exists(Path.of(System.getProperty("oracle.net.tns_admin"), "cwallet.sso")));
		for (String store : new String[] {"javax.net.ssl.keyStore", "javax.net.ssl.trustStore"}) {
			// Each store property must name a JKS file that opens with its matching Password
			// property and holds at least one entry.
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(System.getProperty(store))) {
				keyStore.load(in, System.getProperty(store + "Password").toCharArray());
			}
			assertTrue(keyStore.size() > 0, store);
		}
	}
}
