/*
 * Opens a JDBC connection on first use, runs one SQL, sleeps for the refresh period, and repeats
 * until interrupted. A successful run replaces the shared results and status; a failure records
 * the error message and, if the connection no longer answers, drops it so the next cycle
 * reconnects. After every attempt listeners get an event saying what happened, and other threads
 * read the latest results and status through the getters.
 */
package com.ixnora.monitordb;

import com.ixnora.monitordb.jaxb.MonitorDBConfig;
import com.ixnora.monitordb.jaxb.MonitoredSQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/*
 * Runs one monitored SQL every refresh period on its own connection and tells its listeners what happened.
 * Each row of the result is a category: column 1 its name, column 2 its value, column 3 its colour.
 */
public class SQLExecutionThread extends Thread {

	private static final Logger logger = Logger.getLogger(SQLExecutionThread.class.getName());

	private final MonitorDBConfig.ConnectionDetails connectionDetails;
	private final MonitoredSQL monitoredSQL;
	private final long refreshRate;
	/**
	 * Copy-on-write, so listeners can be added from other threads while run iterates, each firing
	 * seeing a snapshot.
	 */
	private final List<SQLThreadListener> listeners = new CopyOnWriteArrayList<SQLThreadListener>();
	/**
	 * The three volatile fields are written only by this thread and read by others, such as the
	 * chart's painting.
	 */
	private volatile SQLQueryResults currentResults = null;
	private volatile boolean operational = true;
	private volatile String statusMessage = "Connecting";

	public SQLExecutionThread(MonitorDBConfig mdbc, MonitoredSQL ms, Map<MonitorDB.CommandLineOptions, String> parameters) {
		super("SQLExecutionThread " + ms.getDescription());
		// A daemon thread does not keep the JVM alive once the window closes.
		setDaemon(true);
		this.connectionDetails = mdbc.getConnectionDetails();
		this.monitoredSQL = ms;
		String rate = parameters.get(MonitorDB.CommandLineOptions.REFRESH_RATE);
		// A -r value overrides every monitored SQL's own rate; both are seconds turned into
		// milliseconds, e.g. "-r 5" gives 5000.
		this.refreshRate = (rate != null) ? Long.parseLong(rate) * 1000 : ResultsChart.checkForNull(ms.getRefreshRate(), 1) * 1000L;
	}

	public void addSQLThreadListener(SQLThreadListener listener) {
		listeners.add(listener);
	}

	public void run() {
		Connection connection = null;
		while (true) {
			try {
				// Opened lazily, and again after a failure has reset it to null.
				if (connection == null) {
					connection = DriverManager.getConnection(connectionDetails.getConnectString(),
							connectionDetails.getUserName(), connectionDetails.getPassword());
				}
				executeSQL(connection);
			} catch (SQLException e) {
				operational = false;
				statusMessage = e.getMessage();
				logger.fine(statusMessage);
				// A still-null connection means getConnection itself failed; otherwise the
				// statement did.
				fireEvent(connection == null ? SQLThreadEvent.SQLThreadEventType.CONNECTION_FAILED
						: SQLThreadEvent.SQLThreadEventType.SQL_FAILED_TO_EXECUTE);
				/* a broken connection is closed, and the next cycle opens a new one */
				try {
					// A connection that still answers within 5 seconds is kept, so a bad SQL does
					// not cause a reconnect each cycle.
					if (connection != null && !connection.isValid(5)) {
						connection.close();
						connection = null;
					}
				} catch (SQLException closeFailed) {
					// If checking or closing fails, the reference is dropped anyway so the next
					// cycle opens a fresh connection.
					connection = null;
				}
			}
			try {
				// The sleep follows every attempt, so one cycle lasts the run time plus
				// refreshRate.
				Thread.sleep(refreshRate);
			} catch (InterruptedException e) {
				// Interruption is the only way the loop ends.
				return;
			}
		}
	}

	/**
	 * Column 2 goes through getLong, so a SQL NULL value becomes 0; a NULL name or colour stays
	 * null.
	 */
	private void executeSQL(Connection connection) throws SQLException {
		List<Map<SQLQueryResults.ResultKey, Object>> rows = new ArrayList<Map<SQLQueryResults.ResultKey, Object>>();
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(monitoredSQL.getSQL())) {
			while (rs.next()) {
				Map<SQLQueryResults.ResultKey, Object> row = new EnumMap<SQLQueryResults.ResultKey, Object>(SQLQueryResults.ResultKey.class);
				row.put(SQLQueryResults.ResultKey.CATEGORY_NAME, rs.getString(1));
				row.put(SQLQueryResults.ResultKey.VALUE, rs.getLong(2));
				row.put(SQLQueryResults.ResultKey.RENDER_COLOR, rs.getString(3));
				rows.add(row);
			}
		}
		// The results are replaced only after every row has been read, so a failure mid-read
		// leaves the previous results in place.
		currentResults = new SQLQueryResults(rows);
		// Status is set before firing, so listeners that query it see the new state.
		operational = true;
		statusMessage = "OK";
		fireEvent(SQLThreadEvent.SQLThreadEventType.SQL_EXECUTED_SUCCESSFULLY);
	}

	private void fireEvent(SQLThreadEvent.SQLThreadEventType eventType) {
		for (SQLThreadListener listener : listeners) {
			listener.SQLThreadEventOccurred(this, eventType);
		}
	}

	public SQLQueryResults getCurrentResults() {
		return currentResults;
	}

	/**
	 * currentResults is null until the first successful run, so call this only after a
	 * SQL_EXECUTED_SUCCESSFULLY event.
	 */
	public String[] getCategories() {
		return currentResults.getResults().stream()
				.map(row -> (String) row.get(SQLQueryResults.ResultKey.CATEGORY_NAME)).toArray(String[]::new);
	}

	public Long[] getRenderValues() {
		return currentResults.getResults().stream()
				.map(row -> (Long) row.get(SQLQueryResults.ResultKey.VALUE)).toArray(Long[]::new);
	}

	public boolean isOperational() {
		return operational;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
}
