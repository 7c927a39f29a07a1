/*
 * Shows the live results of one monitored SQL statement as a scrolling chart, with a title, a
 * colour legend and a "Record Data" checkbox that logs each sample to a CSV file. The constructor
 * registers the panel as a listener on its SQLExecutionThread, builds the layout and starts a
 * private thread. That thread's run() first calls createChart, which waits for a non-empty result
 * to size the chart. It then loops: it checks the last status stored by SQLThreadEventOccurred,
 * pushes render values or a status message into the chart, optionally appends a CSV row, and
 * sleeps. The checkbox handler opens and closes outputFileWriter, which the run loop writes to.
 */
package com.ixnora.monitordb;

import com.ixnora.monitordb.jaxb.MonitorDBConfig;
import com.ixnora.monitordb.jaxb.MonitoredSQL;
import com.ixnora.util.Constants;
import com.ixnora.util.graphs.Chart;
import com.ixnora.util.layoutmanagers.VerticalFlowLayout;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import eu.hansolo.custom.SteelCheckBox;
import eu.hansolo.tools.ColorDef;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ResultsChart extends JPanel implements Runnable, SQLThreadListener {

	// default time mask
    private static final String DEFAULT_TIME_MASK = "%1$tH:%1$tM:%1$tS";

    // Named colours that can be used in place of java.awt.Color field names
    private static final Map<String, Color> supportedColours = new HashMap<String, Color>() {
		{
			put("Pink",new Color(240,110,170)); 			
			put("Light Gray",new Color(196,182,156)); 	
			put("Gray Brown", new Color(162,147,116)); 	
			put("Light Brown", new Color(115,116,85)); 	
			put("Brown",new Color(91,69,9)); 				
			put("Orange",new Color(226,105,0)); 			
			put("Red",new Color(192,41,2)); 				
			put("Dark Red",new Color(142,26,3)); 			
			
			put("Blue",new Color(0,74,231)); 				
			put("Light Green",new Color(204,255,207)); 	
			put("Green",new Color(4,203,0)); 				
			put("Cyan",new Color(0,143,234)); 			
		}
	};
    /**
     * A REFRESH_RATE entry, in seconds, overrides the refresh rate of the monitored SQL in both
     * createChart and run.
     */
    private Map<MonitorDB.CommandLineOptions, String> parameters = null;	
    /**
     * Cleared by createChart once a non-empty result arrives, which ends its polling loop.
     */
    private boolean waitingForFirstResult=true;
    /**
     * Placeholder that createChart replaces; only the replacement is added to the panel.
     */
    private Chart chart = new Chart();
    /**
     * Seven columns and three rows: column 5 grows and holds the title and chart, and the 150px
     * column 6 holds the checkbox and legend.
     */
    private FormLayout mainLayout = 
    	new FormLayout("f:p:n, f:m:n, f:m:n, f:m:n, f:max(p;20dlu):g, f:150px:n, f:p:n", 
    	"c:22px:n, c:p:n, c:3dlu:n");
    private JLabel chartTitle = new JLabel();
    private JPanel legendPanel = new JPanel() {{
		setMaximumSize(new Dimension(300, 100));
    }};
    private Constants.LookAndFeel lookAndFeel = Constants.LookAndFeel.BLACK;
    private MonitorDBConfig monitorDBConfig =  null;
    private MonitoredSQL monitoredSQL =  null;
    private SQLExecutionThread sqlExecutionThread = null;
	private static final int NUMBEROFTICKS = 120;
	private static final Logger logger = Logger.getLogger(com.ixnora.monitordb.ResultsChart.class.getName());
	private Thread thread = null;
	
	private VerticalFlowLayout verticalFlowLayout = new VerticalFlowLayout(){{
		setVgap(0);
		setHgap(0);
		setMaximizeOtherDimension(true);
	}};
	
	private SteelCheckBox recordCheckbox = new SteelCheckBox() {{
		setContentAreaFilled(false);
		setSelected(false);
		setText("Record Data");
		setFont(new Font("Arial", Font.BOLD, 10));
		setRised(false);
		setColored(true);
		setSelectedColor(ColorDef.RED);
		addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {recordingEnabled(e);}});
	}};
	/**
	 * Non-null only while a recording file is open; the run loop checks for null before writing.
	 */
	private transient PrintWriter outputFileWriter = null;
	/**
	 * Starts as UNKNOWN, so the run loop neither draws data nor shows a message until the first
	 * event arrives.
	 */
	private SQLThreadEvent.SQLThreadEventType threadStatus = SQLThreadEvent.SQLThreadEventType.UNKNOWN;
	
	 /**
	  * After normal painting, draws a one-pixel green line along the bottom row of the panel.
	  */
	 public void paint(Graphics g) {
		super.paint(g);
		g.setColor(Color.green);
		g.drawLine( 0, getHeight()-1, getWidth(), getHeight()-1);
	}
	 		
	/**
	 * Resolves a colour in three steps: a name in supportedColours, then a public static Color
	 * field such as "blue", then the form "color(r, g, b)". Anything else becomes red. For
	 * "color(10, 20, 30)" the text after the first 6 characters is split on spaces, commas and
	 * ')', giving 10, 20 and 30. Missing or non-numeric parts, or values outside 0 to 255 that
	 * make the Color constructor throw, also give red.
	 */
	public static Color parseColor( String colorString) throws Exception {

		Color color = null;

		if ( (color = supportedColours.get(colorString)) == null) {
			try {
				color = (Color)Color.class.getField(colorString).get(null);
			} catch (Exception e) {
				// The prefix test ignores case, so "Color(" and "COLOR(" are accepted too.
				if ( colorString.toLowerCase().startsWith("color(") ) {
					try {
                        java.util.StringTokenizer st = new java.util.StringTokenizer(
                                colorString.substring(6,colorString.length()) , " ,)");
                        int rgb1 = Integer.parseInt(st.nextToken());
                        int rgb2 = Integer.parseInt(st.nextToken());
                        int rgb3 = Integer.parseInt(st.nextToken());
                        color = new Color( rgb1 , rgb2 , rgb3 );
                    } catch ( Exception nfe ) {
						logger.fine("Failed to parse Color");
                        color = Color.red;
                    }
                } else {
					color = Color.red;
				}
            }
        }
		
        return color;
	}
	

	/**
	 * Runs when the checkbox is toggled. Selecting it opens a new CSV file whose name is the
	 * description plus the current localized date-time, with every non-word character removed, so
	 * spaces, colons and slashes disappear. It then writes a header of "Time, " followed by each
	 * category and ", ". If opening fails, the error is logged and the writer stays null, so the
	 * run loop records nothing. Deselecting it closes the writer.
	 */
	private void recordingEnabled(ActionEvent e) {
		
		if (recordCheckbox.isSelected()) {
						
			logger.fine("Starting recording for chart : " + monitoredSQL.getDescription());
			try {
				String fileName = 	monitoredSQL.getDescription() + 
					DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())); 
				
				//Remove any non word character from filename
				fileName = fileName.replaceAll("[\\W]", "");
				
				File monitorFile = new File(fileName + ".csv");
				logger.fine("Creating output file " + fileName + ".csv");
				
				outputFileWriter = new PrintWriter(new BufferedWriter(
					new FileWriter(monitorFile))); 
				
				outputFileWriter.print("Time, ");
			
				for (String cat : sqlExecutionThread.getCategories()) {
					outputFileWriter.print(cat + ", ");
				}
				outputFileWriter.println();

			} catch (IOException ex) {
				logger.log(Level.SEVERE, "Unable to write to results file", ex);
			} catch (Exception exc) {
				logger.log(Level.SEVERE, "Problem writing to fille", exc);
			}
			
		} else {
			logger.fine("Stopping recording for chart : " + monitoredSQL.getDescription());
			if (outputFileWriter != null) {
				// Closing flushes the rows held in the BufferedWriter, so rows are only certain to
				// be on disk after recording stops.
				outputFileWriter.close();
				outputFileWriter = null;
			}
		}
		
	}

    public ResultsChart(MonitorDBConfig mdbc,
    		MonitoredSQL ms, 
    		SQLExecutionThread sqlThread, 
    		Map<MonitorDB.CommandLineOptions, String> parameters) throws Exception {
		
		// Registering before the thread starts means no status event is missed.
		sqlThread.addSQLThreadListener(this);
		this.thread = new Thread(this);
		logger.fine("ResultsChart() started");
		this.monitorDBConfig =  mdbc;
		this.monitoredSQL =  ms;
		this.sqlExecutionThread = sqlThread;
		this.parameters = parameters;
	    // jbInit must run before the thread starts, because createChart adds the chart with
	    // CellConstraints, which need the FormLayout set there.
	    jbInit();
	    chartTitle.setText(monitoredSQL.getDescription());
	    this.thread.start();
	}
	
	private void createChart() throws Exception {
		
		// Milliseconds: a REFRESH_RATE of "5" gives 5000, and with no option and no SQL refresh
		// rate the default of 1 gives 1000.
		long refreshRate ;

		if (parameters.get(MonitorDB.CommandLineOptions.REFRESH_RATE) != null) {
        	refreshRate = Long.parseLong(parameters.get(MonitorDB.CommandLineOptions.REFRESH_RATE)) * 1000;			
		} else {
    		refreshRate = checkForNull(monitoredSQL.getRefreshRate(),1).intValue() *1000;
		}
		SQLQueryResults currentResults = null ;
		
		// Wait until the SQL thread delivers its first non-empty result or stops being operational
		while(waitingForFirstResult){
			currentResults = sqlExecutionThread.getCurrentResults();
			if (currentResults!=null){
				logger.fine("currentResults is not null");
				if(currentResults.getResults().size()!=0){
					logger.fine("Got a valid result back from " + monitorDBConfig.getConnectionDetails().getConnectString());
					waitingForFirstResult=false;
				}
			}
			if (!sqlExecutionThread.isOperational()){
				logger.fine("isOperational() is false, leaving loop");
				break;
			}
			Thread.sleep(100);
		}
		
		if(sqlExecutionThread.isOperational()){
		
			logger.fine(currentResults.toString());
			
			// Each row of the first result becomes one series, and its colour, category name and
			// value sit at the same index in the arrays.
			int numberOfCategories = currentResults.getResults().size();
			Color colors[] = new Color[numberOfCategories];
			String categories[] = new String[numberOfCategories];
			Long values[] = new Long[numberOfCategories];
			
			for (int i = 0 ; i < numberOfCategories ; i++) {
				
				//Get the result map for the ith category
				Map<SQLQueryResults.ResultKey, Object> result = currentResults.getResults().get(i);
				//Put each of the results in the arrays
				colors[i] = parseColor((String)result.get(SQLQueryResults.ResultKey.RENDER_COLOR));
				categories[i] = (String)result.get(SQLQueryResults.ResultKey.CATEGORY_NAME);
				values[i] = (Long)result.get(SQLQueryResults.ResultKey.VALUE);
			}
				
			for (int i=0; i<numberOfCategories; i++) {
				LegendEntry le = new LegendEntry(categories[i], colors[i]);
				// Each legend entry is fixed at 80 by 16 pixels, and the vertical flow layout
				// stacks the entries in the legend panel.
				le.setPreferredSize(new Dimension(80, 16));
				
				legendPanel.add(le);
			}
			
			logger.fine("Legend Panel Preffered Size = " + legendPanel.getPreferredSize());
			
			//Get a chart type
			String chartType =  checkForNull(monitoredSQL.getChartType(),"Stacked");
			
			if ( chartType.equals("Stacked")) {
			
			chart = new Chart(Chart.ChartType.AREACHART,
			  		NUMBEROFTICKS,
			  		numberOfCategories,
			  		colors,
			  		categories,
			  		lookAndFeel);
			} else if (chartType.equals("Line")) {
				chart = new Chart(Chart.ChartType.LINECHART,
				  		NUMBEROFTICKS,
				  		numberOfCategories,
				  		colors,
				  		categories,
				  		lookAndFeel);
			}
		} else {

			// Without a working SQL thread, a one-series "Unknown" line chart in red fills the
			// space.
			logger.fine("Creating a dummy holder chart");
			//We are not operational so inject a filler chart
			chart = new Chart(Chart.ChartType.LINECHART,
				  		NUMBEROFTICKS,
				  		1,
				  		new Color[]{Color.red},
				  		new String[]{"Unknown"},
				  		lookAndFeel);
		}
		
		chart.setYAxisLabel(monitoredSQL.getDescription());
 	    chart.setDrawingGrid(true);
        chart.setDynamicallyReset(true);
        chart.setDrawingFloatingLegend(true);
        chart.setYAxisVisible(true);
        chart.setDrawingYAxisLabel(true);
        chart.setLookandFeel(lookAndFeel);
        chart.setDrawingXAxisTime(true);
        chart.setChartStrokeThickness(2.0f);
        chart.setDrawOnlyNonZeroLegendValues(true);
        chart.setRefreshRate(refreshRate);
		// The height scales with the size ratio, so a ratio of 0.5 gives 143 × 0.5 = 71.5,
		// truncated to 71 pixels, at a fixed width of 600.
		float sqlRatio = (monitoredSQL.getSizeRatio() == null)? 1.0f: monitoredSQL.getSizeRatio().floatValue();
        chart.setPreferredSize(new Dimension(600,(int)((143 * sqlRatio))));
        chart.setDisplayMessageFont(new Font("Arial", Font.BOLD, 12));
		// Row 2 of column 5, beside the legend in column 6.
		add(chart, new CellConstraints(5, 2, 1, 1, CellConstraints.FILL, CellConstraints.FILL));

    	logger.fine("Chart Height = " + chart.getPreferredSize());
    	logger.fine("Results Chart Height = " + this.getPreferredSize());
	}



	public ResultsChart(boolean b) {
		super(b);
	}
    
    public ResultsChart(LayoutManager layoutManager) {
    	super(layoutManager);
	}
    public ResultsChart(LayoutManager layoutManager, boolean b) {
    	super(layoutManager, b);
	}

    /**
     * The loop only ends when an exception escapes, for example a non-numeric REFRESH_RATE. The
     * exception is then logged and the thread finishes.
     */
    public void run() {
    	long refreshRate = 1000;
		try {
			createChart();
			logger.fine("Entering main while loop in run()");

			Long renderValue[] = null;
			while (true) {

				if (threadStatus == SQLThreadEvent.SQLThreadEventType.SQL_EXECUTED_SUCCESSFULLY) {
					chart.setDrawingDisplayMessage(false);
					renderValue = sqlExecutionThread.getRenderValues();
					
					chart.putData(renderValue);
					// Writes a row only while the box is ticked and a file is open: a timestamp,
					// then each render value followed by ", ".
					if (recordCheckbox.isSelected() && outputFileWriter != null) {
						
						//Add timestamp and remaining values
						outputFileWriter.print(
							String.format(DEFAULT_TIME_MASK,
									new Date(System.currentTimeMillis())) + ", ");
						
						for (Long res : sqlExecutionThread.getRenderValues()) {
							outputFileWriter.print(res+", ");
						}
						outputFileWriter.println();
					}
				} else if ((threadStatus == SQLThreadEvent.SQLThreadEventType.SQL_FAILED_TO_EXECUTE) ||
							(threadStatus == SQLThreadEvent.SQLThreadEventType.CONNECTION_FAILED)) {
					// On a failure status the chart shows the thread's status message, and the
					// next successful execution hides it again.
					chart.setDrawingDisplayMessage(true);
					logger.fine(sqlExecutionThread.getStatusMessage());
				    chart.setDisplayMessage(sqlExecutionThread.getStatusMessage());
				}

				try {
					
		    		// The rate is read again on every pass, with the same rules as in createChart.
		    		if (parameters.get(MonitorDB.CommandLineOptions.REFRESH_RATE) != null) {
		            	refreshRate = Long.parseLong(parameters.get(MonitorDB.CommandLineOptions.REFRESH_RATE)) * 1000;			
		    		} else {
		        		refreshRate = checkForNull(monitoredSQL.getRefreshRate(),1).intValue() * 1000;
		    		}

					// An interrupt only cuts the sleep short, and the loop carries on.
					Thread.sleep(refreshRate);
				} catch (InterruptedException exception) {
					// ignore
				}
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Thown in run() : " , exception);
	       
		} finally {
	        logger.fine("Leaving run()");
		}
	}

    /**
     * Keeps only the latest event type. The run loop samples it once per pass, so events that
     * arrive between two passes are overwritten.
     */
    public void SQLThreadEventOccurred(SQLExecutionThread source,
			SQLThreadEvent.SQLThreadEventType eventType) {
		this.threadStatus = eventType;
		
	}
    private void jbInit() throws Exception{
    	this.setBackground(Color.BLACK);
    	legendPanel.setBackground(Color.BLACK);
    	this.setLayout(mainLayout);
    	chartTitle.setForeground(Color.green);
    	legendPanel.setLayout(verticalFlowLayout);
    	recordCheckbox.setForeground(Color.green);
    	// Title in column 5 row 1, legend at the top of column 6 row 2, and checkbox right-aligned
    	// in column 6 row 1.
    	this.add(chartTitle, new CellConstraints(5, 1, 1, 1, CellConstraints.CENTER, CellConstraints.CENTER));
    	this.add(legendPanel, new CellConstraints(6, 2, 1, 1, CellConstraints.FILL, CellConstraints.TOP));
    	this.add(recordCheckbox, new CellConstraints(6, 1, 1, 1, CellConstraints.RIGHT, CellConstraints.CENTER));
    }
    
    /**
     * Restyles only JLabel components added directly to this panel, such as the title. Any value
     * other than BLACK or WHITE leaves the colours as they are. The chart only picks up
     * lookAndFeel when createChart builds it, so a call after that does not reach the chart.
     */
    public void setLookAndFeel(final Constants.LookAndFeel lookAndFeel){
    	this.lookAndFeel = lookAndFeel;
    	switch(lookAndFeel){
	    	case BLACK:
	    		this.setBackground(Color.black);
	    		for(Component component:this.getComponents()){
	    			if (component instanceof JLabel){
	    				component.setForeground(new Color(45,247,14));
	    				component.setFont(new Font("Arial",Font.BOLD,10));
	    			}
	    		}
	    		break;
	    	case WHITE:
	    		this.setBackground(Color.white);
	    		for(Component component:this.getComponents()){
	    			if (component instanceof JLabel){
	    				component.setForeground(Color.black);
	    				component.setFont(new Font("Arial",Font.BOLD,10));
	    			}
	    		}
	    		break;
	    	default:
	    	}	    	
    }
    /**
     * Returns mydefault only when value is null, so a zero or empty value is returned unchanged.
     */
    public static <T> T checkForNull(T value, T mydefault) {
    	return (value == null)? mydefault: value;
    }
    
    public SQLExecutionThread getSqlExecutionThread() {
		return sqlExecutionThread;
	}
}
