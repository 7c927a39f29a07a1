/*
 * Reads the command line and an XML configuration, then builds one window with a vertical stack of
 * charts, one per monitored SQL. Each monitored SQL gets its own SQLExecutionThread, which is
 * handed to its ResultsChart and then started. The two options travel as a map keyed by
 * CommandLineOptions that each thread and chart also receives. Any error reading the options or
 * the file prints the usage and exits with status 1.
 */
package com.ixnora.monitordb;

import com.ixnora.monitordb.jaxb.MonitorDBConfig;
import com.ixnora.monitordb.jaxb.MonitoredSQL;
import com.ixnora.util.layoutmanagers.VerticalFlowLayout;

import java.awt.Color;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jakarta.xml.bind.JAXB;

/*
 * MonitorDB: runs the monitored SQL of a configuration file against a database every few seconds
 * and charts the results live, one ResultsChart per monitored SQL.
 */
public class MonitorDB {

	/**
	 * Keys of the parsed option map; both values are kept as strings.
	 */
	public enum CommandLineOptions { CONFIG_FILE, REFRESH_RATE }

	private static final Logger logger = Logger.getLogger(MonitorDB.class.getName());
	private static final String USAGE = "usage: MonitorDB -c <config.xml> [-r <refresh rate in seconds>]";

	public static void main(String[] args) {
		Map<CommandLineOptions, String> parameters = new EnumMap<CommandLineOptions, String>(CommandLineOptions.class);
		MonitorDBConfig config = null;
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-c")) {
					// A trailing "-c" with no value makes args[++i] throw, which lands in the
					// catch below and prints the usage.
					parameters.put(CommandLineOptions.CONFIG_FILE, args[++i]);
				} else if (args[i].equals("-r")) {
					// Parsing and printing again checks that the rate is an integer ("05" is
					// stored as "5"); a non-number throws NumberFormatException and ends in the
					// usage message.
					parameters.put(CommandLineOptions.REFRESH_RATE, Integer.valueOf(args[++i]).toString());
				} else {
					throw new IllegalArgumentException("Unknown option " + args[i]);
				}
			}
			// Without -c the map yields null, new File(null) throws NullPointerException, and the
			// usage is printed.
			config = JAXB.unmarshal(new File(parameters.get(CommandLineOptions.CONFIG_FILE)), MonitorDBConfig.class);
		} catch (Exception e) {
			logger.log(Level.FINE, "Unable to read the command line or the configuration", e);
			System.err.println(USAGE);
			System.exit(1);
		}
		final JFrame frame = new JFrame("MonitorDB");
		// An anonymous subclass whose initializer sets the gaps, so charts touch each other and
		// each is stretched to the panel's width.
		final JPanel charts = new JPanel(new VerticalFlowLayout() {{
			setVgap(0);
			setHgap(0);
			setMaximizeOtherDimension(true);
		}});
		charts.setBackground(Color.BLACK);
		for (MonitoredSQL monitoredSQL : config.getMonitoredSQL()) {
			SQLExecutionThread sqlExecutionThread = new SQLExecutionThread(config, monitoredSQL, parameters);
			try {
				ResultsChart resultsChart = new ResultsChart(config, monitoredSQL, sqlExecutionThread, parameters);
				// A chart joins its panel once its first result is in: fit the window to it
				resultsChart.addContainerListener(new ContainerAdapter() {
					public void componentAdded(ContainerEvent e) {
						// pack is queued on the event thread, since the listener may run on
						// whichever thread adds the component.
						SwingUtilities.invokeLater(frame::pack);
					}
				});
				charts.add(resultsChart);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to create the chart for " + monitoredSQL.getDescription(), e);
			}
			// The thread is started whether or not its chart could be built.
			sqlExecutionThread.start();
		}
		// Closing the window ends the program; the execution threads are daemons and would not
		// keep it running anyway.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(charts);
		frame.pack();
		frame.setVisible(true);
	}
}
