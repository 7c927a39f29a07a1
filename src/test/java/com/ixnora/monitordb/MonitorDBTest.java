/*
 * Drives MonitorDB end to end. Each test writes an XML configuration into a temporary directory,
 * launches the application through its main method with a one-second refresh, and collects the
 * ResultsChart panels from the frames that appeared. Assertions then sample the SQLExecutionThread
 * behind a chart (its categories, results, status and events), paint a chart off screen to look
 * for a message, or click the record box and read the CSV it writes. Tests sleep for fixed spans,
 * so their expected counts rest on that one-second period.
 */
package com.ixnora.monitordb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixnora.util.graphs.Chart;

import eu.hansolo.custom.SteelCheckBox;
import standin.OracleStandIn;

/*
 * MonitorDB started as a user starts it, with configurations for the Oracle stand-in of stubs/.
 */
public class MonitorDBTest {

	/**
	 * Each row becomes a category: its name, its value and a colour name for the chart.
	 */
	private static final String SGA = "select name, value, 'Blue' from v$sga";

	/**
	 * JUnit makes a fresh directory for each test and removes it afterwards, so the configuration
	 * files need no cleanup.
	 */
	@TempDir
	Path dir;

	/* Writes a configuration of (description, SQL) pairs, each refreshing every 30 seconds */
	private Path config(String connectString, String... descriptionsAndSQL) throws Exception {
		// The password element is empty and the connect string goes in as given; descriptions and
		// SQL are not escaped, so they must hold no XML markup characters.
		StringBuilder xml = new StringBuilder("<MonitorDBConfig><ConnectionDetails><UserName>sa</UserName><Password/><ConnectString>")
				.append(connectString).append("</ConnectString></ConnectionDetails>");
		// Arguments come in pairs, so an odd count makes i + 1 run past the end of the array.
		for (int i = 0; i < descriptionsAndSQL.length; i += 2) {
			xml.append("<MonitoredSQL><Description>").append(descriptionsAndSQL[i]).append("</Description><SQL>")
					.append(descriptionsAndSQL[i + 1]).append("</SQL><RefreshRate>30</RefreshRate><ChartType>Stacked</ChartType></MonitoredSQL>");
		}
		Path file = Files.createTempFile(dir, "monitordb", ".xml");
		Files.writeString(file, xml.append("</MonitorDBConfig>"));
		return file;
	}

	/* Starts MonitorDB with a refresh period of one second and returns its charts once each has its chart */
	private static List<ResultsChart> start(Path config) throws Exception {
		// Frames from earlier tests in the same JVM are still listed, so only frames that are new
		// after main returns are searched; each call then yields only the charts of its own
		// configuration.
		Set<Frame> before = new HashSet<>(Arrays.asList(Frame.getFrames()));
		MonitorDB.main(new String[] {"-c", config.toString(), "-r", "1"});
		List<ResultsChart> charts = new ArrayList<>();
		for (Frame frame : Frame.getFrames()) {
			if (!before.contains(frame)) {
				assertEquals("MonitorDB", frame.getTitle());
				charts.addAll(find(frame, ResultsChart.class));
			}
		}
		for (ResultsChart chart : charts) {
			// Waits up to 100 × 100 ms, ten seconds, per chart for its Chart component to be
			// added; the loop stops early once one is found, and a chart that never gets one is
			// still returned.
			for (int i = 0; i < 100 && find(chart, Chart.class).isEmpty(); i++) {
				Thread.sleep(100);
			}
		}
		// An empty task on the event dispatch thread returns only after every event queued before
		// it, so pending Swing updates have run.
		SwingUtilities.invokeAndWait(() -> { });
		return charts;
	}

	/**
	 * Depth-first search: a match that is itself a container is searched as well, so nested panels
	 * are reached.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	/* Whether the chart shows a message: text in its text colour in the middle of the plot */
	private static boolean showsMessage(ResultsChart resultsChart) {
		Chart chart = find(resultsChart, Chart.class).get(0);
		// Painting needs a non-zero size, since a BufferedImage of width or height 0 cannot be
		// made, so the chart is given its preferred size whatever its layout gave it.
		chart.setSize(chart.getPreferredSize());
		BufferedImage image = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
		chart.paint(image.getGraphics());
		// Scans the middle half of the width and the middle third of the height; a pixel counts
		// when green is above 200 and red and blue are below 100, so (45, 247, 14) matches while
		// white, black or blue do not.
		for (int x = chart.getWidth() / 4; x < chart.getWidth() * 3 / 4; x++) {
			for (int y = chart.getHeight() / 3; y < chart.getHeight() * 2 / 3; y++) {
				int rgb = image.getRGB(x, y);
				if (((rgb >> 8) & 0xff) > 200 && ((rgb >> 16) & 0xff) < 100 && (rgb & 0xff) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void chartsGetTheirCategoriesAndNewValuesEveryPeriod() throws Exception {
		ResultsChart chart = start(config("jdbc:standin:oracle", "SGA", SGA)).get(0);
		SQLExecutionThread thread = chart.getSqlExecutionThread();

		// Three rows give three categories and, in the panel, three LegendEntry components.
		assertArrayEquals(new String[] {"Fixed Size", "Variable Size", "Database Buffers"}, thread.getCategories());
		assertEquals(3, find(chart, LegendEntry.class).size());
		// SQLQueryResults keeps Object's equals, so this set counts result objects by identity,
		// one per run; the value lists compare by content, so values counts distinct sets of
		// numbers.
		Set<SQLQueryResults> runs = new HashSet<>();
		Set<List<Long>> values = new HashSet<>();
		// 45 samples 100 ms apart span about 4.5 s, enough for at least three runs at one per
		// second.
		for (int i = 0; i < 45; i++) {
			runs.add(thread.getCurrentResults());
			values.add(Arrays.asList(thread.getRenderValues()));
			Thread.sleep(100);
		}
		assertTrue(runs.size() >= 3, "runs of the SQL in 4.5 s with -r 1: " + runs.size());
		assertTrue(values.size() >= 2, "values " + values);
	}

	@Test
	void failuresShowTheirMessageOnTheChartWhileOtherChartsGoOn() throws Exception {
		// Both configurations run in the same JVM; charts.get(1) is taken to be the second
		// MonitoredSQL, the broken one.
		List<ResultsChart> charts = start(config("jdbc:standin:oracle", "SGA", SGA, "Broken", "select name from nowhere"));
		ResultsChart unreachable = start(config("jdbc:oracle:thin:@//localhost:1/ORCL", "Unreachable", SGA)).get(0);
		ResultsChart broken = charts.get(1);
		// 1.5 s lets each thread try its SQL at least once.
		Thread.sleep(1500);

		assertFalse(broken.getSqlExecutionThread().isOperational());
		// The unquoted table name appears upper-cased in the database's error text.
		assertTrue(broken.getSqlExecutionThread().getStatusMessage().contains("NOWHERE"));
		assertTrue(showsMessage(broken));
		assertFalse(unreachable.getSqlExecutionThread().isOperational());
		assertTrue(unreachable.getSqlExecutionThread().getStatusMessage().contains("IO Error"));
		assertTrue(showsMessage(unreachable));
		assertTrue(charts.get(0).getSqlExecutionThread().isOperational());
		// The healthy chart keeps running beside the failing ones and paints no message.
		assertFalse(showsMessage(charts.get(0)));
	}

	@Test
	void monitoringGoesOnAfterTheConnectionBreaks() throws Exception {
		SQLExecutionThread thread = start(config("jdbc:standin:oracle", "Reconnected SGA", SGA)).get(0).getSqlExecutionThread();
		// The listener runs on the execution thread while this thread reads the list, so the list
		// must tolerate concurrent access.
		List<SQLThreadEvent.SQLThreadEventType> events = new CopyOnWriteArrayList<>();
		thread.addSQLThreadListener((source, eventType) -> events.add(eventType));
		try (Connection connection = OracleStandIn.getConnection(); Statement st = connection.createStatement()) {
			// Aborts every session but this one, breaking the monitor's connection while the
			// connection used here stays open.
			st.execute("SELECT ABORT_SESSION(SESSION_ID) FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID <> SESSION_ID()");
		}
		// 3.5 s covers several one-second periods: a failed run on the broken connection, then
		// runs after reconnecting.
		Thread.sleep(3500);

		assertTrue(events.contains(SQLThreadEvent.SQLThreadEventType.SQL_FAILED_TO_EXECUTE), events.toString());
		// A success as the last event shows the thread recovered instead of stopping at the
		// failure.
		assertEquals(SQLThreadEvent.SQLThreadEventType.SQL_EXECUTED_SUCCESSFULLY, events.get(events.size() - 1), events.toString());
		assertTrue(thread.isOperational(), thread.getStatusMessage());
	}

	@Test
	void recordDataWritesTheValuesOfEachRefresh() throws Exception {
		ResultsChart chart = start(config("jdbc:standin:oracle", "Recorded SGA", SGA)).get(0);
		SteelCheckBox record = find(chart, SteelCheckBox.class).get(0);
		// Swing requires the click to run on the event dispatch thread; the second click ends the
		// recording.
		SwingUtilities.invokeAndWait(record::doClick);
		Thread.sleep(3500);
		SwingUtilities.invokeAndWait(record::doClick);

		// The recording is written to the working directory, and exactly one file with this prefix
		// must exist.
		File[] files = new File(".").listFiles((d, name) -> name.startsWith("RecordedSGA") && name.endsWith(".csv"));
		assertEquals(1, files.length);
		List<String> lines = Files.readAllLines(files[0].toPath());
		// Deleted right after reading and before the content checks, so a failed check leaves no
		// file that would make a later run count two.
		files[0].delete();
		// Time, then each category, with every field followed by a comma and a space, the last
		// included.
		assertEquals("Time, Fixed Size, Variable Size, Database Buffers, ", lines.get(0));
		// The header plus at least two recorded refreshes in 3.5 s.
		assertTrue(lines.size() >= 3, lines.toString());
		for (String row : lines.subList(1, lines.size())) {
			// Each row holds a clock time and then three integers, one per category, each with its
			// trailing separator.
			assertTrue(row.matches("\\d\\d:\\d\\d:\\d\\d, (\\d+, ){3}"), row);
		}
	}
}
