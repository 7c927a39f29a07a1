/*
 * Keeps a sliding window of the newest ticks, each holding one long per category, and draws it
 * scaled to a rounded maximum. putData adds a tick, drops the oldest beyond numberOfTicks,
 * recomputes the scale and asks for a repaint. paintComponent then works out the margins from the
 * enabled decorations, draws grid, figures, times and y label, then the data and overlays. Both
 * are synchronized, so painting never sees a half-updated window. Setters switch decorations on
 * and off; most of them repaint at once.
 */
package com.ixnora.util.graphs;

import com.ixnora.util.Constants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/*
 * A live chart of one value per category and tick, the newest tick on the right: stacked areas or lines,
 * with grid, y scale, clock times, a floating legend of the latest values and an optional message.
 */
public class Chart extends JComponent {

	public enum ChartType { AREACHART, LINECHART }

	/**
	 * The plot height is split into 4 bands, so the y figures show quarters of the scale.
	 */
	private static final int GRID_ROWS = 4;
	private static final int TICKS_PER_GRID_COLUMN = 20;
	/**
	 * Formats a millisecond timestamp as hours:minutes:seconds.
	 */
	private static final String TIME_MASK = "%1$tH:%1$tM:%1$tS";

	private final ChartType chartType;
	private final int numberOfTicks;
	private final Color[] colours;
	private final String[] categories;
	/* oldest tick first */
	private final List<long[]> ticks = new ArrayList<long[]>();
	/**
	 * Time of the latest putData; the clock labels count back from it.
	 */
	private long lastTickTime = System.currentTimeMillis();
	/**
	 * Top of the y scale, always 1, 2 or 5 times a power of ten once data has arrived.
	 */
	private long scaleMax = 0;

	private String yAxisLabel = "";
	private boolean drawingGrid = false;
	private boolean dynamicallyReset = false;
	private boolean drawingFloatingLegend = false;
	private boolean drawOnlyNonZeroLegendValues = false;
	private boolean yAxisVisible = false;
	private boolean drawingYAxisLabel = false;
	private boolean drawingXAxisTime = false;
	private float chartStrokeThickness = 1.0f;
	/**
	 * Only used to label earlier grid columns with their times.
	 */
	private long refreshRate = 1000;
	private Font displayMessageFont = new Font("Arial", Font.BOLD, 12);
	private boolean drawingDisplayMessage = false;
	private String displayMessage = null;
	private Color textColour;
	private Color gridColour;

	public Chart() {
		this(ChartType.LINECHART, 0, 0, new Color[0], new String[0], Constants.LookAndFeel.BLACK);
	}

	/**
	 * colours and categories are read with the same index, so colours needs at least as many
	 * entries as categories.
	 */
	public Chart(ChartType chartType, int numberOfTicks, int numberOfCategories, Color[] colours, String[] categories,
			Constants.LookAndFeel lookAndFeel) {
		this.chartType = chartType;
		this.numberOfTicks = numberOfTicks;
		this.colours = colours;
		this.categories = categories;
		setFont(new Font("Arial", Font.PLAIN, 10));
		setLookandFeel(lookAndFeel);
	}

	/*
	 * Adds one value per category as the newest tick; a missing value counts as zero.
	 */
	public synchronized void putData(Long[] values) {
		// Sized by the categories: extra values are ignored and missing ones stay 0.
		long[] tick = new long[categories.length];
		for (int i = 0; i < tick.length && i < values.length; i++) {
			tick[i] = (values[i] == null) ? 0 : values[i];
		}
		ticks.add(tick);
		// With numberOfTicks 0, as from the no-argument constructor, every tick is dropped at
		// once.
		while (ticks.size() > numberOfTicks) {
			ticks.remove(0);
		}
		lastTickTime = System.currentTimeMillis();
		// Starting from 1 keeps the scale above zero for an all-zero window.
		long visibleMax = 1;
		for (long[] t : ticks) {
			long total = 0;
			for (long v : t) {
				// Stacked areas need the sum of a tick, lines only its largest value: for values
				// {3, 4} that is 7 or 4, giving scales of 10 or 5.
				total = (chartType == ChartType.AREACHART) ? total + v : Math.max(total, v);
			}
			visibleMax = Math.max(visibleMax, total);
		}
		// In the default mode the scale only grows, so a past peak keeps the chart compressed
		// after it scrolls out.
		scaleMax = dynamicallyReset ? niceCeiling(visibleMax) : Math.max(scaleMax, niceCeiling(visibleMax));
		repaint();
	}

	/* The smallest of 1, 2 or 5 times a power of ten that holds the value */
	private static long niceCeiling(long value) {
		// Steps through 1, 2, 5, 10, 20, 50...; for 230 it passes 200 and stops at 500.
		for (long power = 1; ; power *= 10) {
			for (long step : new long[] {1, 2, 5}) {
				if (value <= step * power) {
					return step * power;
				}
			}
		}
	}

	protected synchronized void paintComponent(Graphics graphics) {
		// Drawing goes to a copy, so the antialiasing, stroke and font changes do not leak into
		// the caller's Graphics.
		Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());

		// Never zero, since yOf divides by it.
		long max = Math.max(scaleMax, 1);
		int left = 4;
		if (drawingYAxisLabel) {
			left += fm.getHeight();
		}
		if (yAxisVisible) {
			/* the widest figure is the top one or, with its decimals, the one below it */
			left += Math.max(fm.stringWidth(figure(max, GRID_ROWS)), fm.stringWidth(figure(max, GRID_ROWS - 1))) + 4;
		}
		// Half an ascent above the top line leaves room for the top figure, which is centred
		// vertically on that line.
		int top = fm.getAscent() / 2 + 2;
		int bottom = getHeight() - (drawingXAxisTime ? fm.getHeight() + 2 : 4);
		int right = getWidth() - 4;
		int plotWidth = right - left;
		int plotHeight = bottom - top;
		// A component too small for the margins draws only its background.
		if (plotWidth <= 0 || plotHeight <= 0) {
			g.dispose();
			return;
		}

		g.setColor(gridColour);
		for (int row = 0; row <= GRID_ROWS; row++) {
			// Row 0 is the bottom line and row 4 the top one.
			int y = bottom - row * plotHeight / GRID_ROWS;
			if (drawingGrid) {
				g.drawLine(left, y, right, y);
			}
			if (yAxisVisible) {
				String figure = figure(max, row);
				g.setColor(textColour);
				g.drawString(figure, left - 4 - fm.stringWidth(figure), y + fm.getAscent() / 2);
				g.setColor(gridColour);
			}
		}
		// Vertical lines step back 20 ticks from the right edge: with 60 ticks they sit at ticks
		// 59, 39 and 19.
		for (int tick = numberOfTicks - 1; tick >= 0; tick -= TICKS_PER_GRID_COLUMN) {
			int x = xOf(tick, left, plotWidth);
			if (drawingGrid) {
				g.drawLine(x, top, x, bottom);
			}
			if (drawingXAxisTime) {
				// Each column is labelled refreshRate per tick earlier: at 60 ticks and 1000 ms,
				// tick 39 shows 20 s before the last putData.
				String time = String.format(TIME_MASK, lastTickTime - (numberOfTicks - 1 - tick) * refreshRate);
				g.setColor(textColour);
				// The label is centred on its line but clamped to stay inside the component.
				g.drawString(time, Math.max(0, Math.min(getWidth() - fm.stringWidth(time), x - fm.stringWidth(time) / 2)),
						getHeight() - fm.getDescent() - 1);
				g.setColor(gridColour);
			}
		}
		if (drawingYAxisLabel) {
			// Rotating a separate copy keeps g unrotated for the drawing that follows.
			Graphics2D rotated = (Graphics2D) g.create();
			rotated.setColor(textColour);
			rotated.rotate(-Math.PI / 2);
			// After turning by -90 degrees, x runs up the screen, so a negative x centres the
			// label on the plot's vertical middle.
			rotated.drawString(yAxisLabel, -(top + plotHeight / 2 + fm.stringWidth(yAxisLabel) / 2), fm.getAscent());
			rotated.dispose();
		}

		drawData(g, left, bottom, plotWidth, plotHeight, max);

		if (drawingFloatingLegend && !ticks.isEmpty()) {
			long[] latest = ticks.get(ticks.size() - 1);
			int y = top + fm.getAscent();
			for (int c = 0; c < categories.length; c++) {
				// With the non-zero option set, categories whose latest value is 0 are skipped and
				// take no legend line.
				if (latest[c] != 0 || !drawOnlyNonZeroLegendValues) {
					g.setColor(colours[c]);
					g.drawString(categories[c] + " : " + latest[c], left + 4, y);
					y += fm.getHeight();
				}
			}
		}
		if (drawingDisplayMessage && displayMessage != null) {
			g.setFont(displayMessageFont);
			FontMetrics mfm = g.getFontMetrics();
			g.setColor(textColour);
			// Centred across the plot, but never left of the plot for a message wider than it.
			int x = Math.max(left, left + (plotWidth - mfm.stringWidth(displayMessage)) / 2);
			g.drawString(displayMessage, x, top + plotHeight / 2 + mfm.getAscent() / 2);
		}
		g.dispose();
	}

	/* The value at a grid row's line */
	private static String figure(long max, int row) {
		// E.g. a scale of 10 gives 0, 2.5, 5, 7.5 and 10 for rows 0 to 4.
		return new DecimalFormat("0.##").format(max * row / (double) GRID_ROWS);
	}

	/* x of a tick, the newest (numberOfTicks - 1) on the right edge */
	private int xOf(int tick, int left, int plotWidth) {
		// Ticks are spread evenly from the left edge to the right one: with 61 ticks over 600
		// pixels tick 30 lands at left + 300; a single tick sits on the right edge.
		return left + (numberOfTicks > 1 ? tick * plotWidth / (numberOfTicks - 1) : plotWidth);
	}

	private void drawData(Graphics2D g, int left, int bottom, int plotWidth, int plotHeight, long max) {
		int count = ticks.size();
		// Ticks are placed by their distance from the newest, so a window not yet full starts
		// part-way across and grows leftwards.
		int first = numberOfTicks - count;
		int[] xs = new int[count];
		// Running total of the categories already drawn at each tick, the base each next area is
		// stacked on.
		long[] below = new long[count];
		for (int i = 0; i < count; i++) {
			xs[i] = xOf(first + i, left, plotWidth);
		}
		g.setStroke(new BasicStroke(chartStrokeThickness));
		for (int c = 0; c < categories.length; c++) {
			g.setColor(colours[c]);
			if (chartType == ChartType.AREACHART) {
				Polygon area = new Polygon();
				for (int i = 0; i < count; i++) {
					// The polygon runs left to right along this category's top, then right to left
					// along its base, closing the shape.
					area.addPoint(xs[i], yOf(below[i] + ticks.get(i)[c], bottom, plotHeight, max));
				}
				for (int i = count - 1; i >= 0; i--) {
					area.addPoint(xs[i], yOf(below[i], bottom, plotHeight, max));
					// The base is raised only after its point was added, so the next category
					// starts on this one's top.
					below[i] += ticks.get(i)[c];
				}
				g.fillPolygon(area);
			} else {
				int[] ys = new int[count];
				for (int i = 0; i < count; i++) {
					ys[i] = yOf(ticks.get(i)[c], bottom, plotHeight, max);
				}
				g.drawPolyline(xs, ys, count);
			}
		}
	}

	private static int yOf(long value, int bottom, int plotHeight, long max) {
		// Values above the scale are clamped to the top line.
		return bottom - (int) (Math.min(value, max) * plotHeight / max);
	}

	public void setYAxisLabel(String yAxisLabel) {
		this.yAxisLabel = (yAxisLabel == null) ? "" : yAxisLabel;
		repaint();
	}

	public void setDrawingGrid(boolean drawingGrid) {
		this.drawingGrid = drawingGrid;
		repaint();
	}

	/* true: the y scale follows the largest visible value down as well as up; false: it only grows */
	public void setDynamicallyReset(boolean dynamicallyReset) {
		this.dynamicallyReset = dynamicallyReset;
	}

	public void setDrawingFloatingLegend(boolean drawingFloatingLegend) {
		this.drawingFloatingLegend = drawingFloatingLegend;
		repaint();
	}

	public void setDrawOnlyNonZeroLegendValues(boolean drawOnlyNonZeroLegendValues) {
		this.drawOnlyNonZeroLegendValues = drawOnlyNonZeroLegendValues;
		repaint();
	}

	public void setYAxisVisible(boolean yAxisVisible) {
		this.yAxisVisible = yAxisVisible;
		repaint();
	}

	public void setDrawingYAxisLabel(boolean drawingYAxisLabel) {
		this.drawingYAxisLabel = drawingYAxisLabel;
		repaint();
	}

	/**
	 * Called from the constructor too, so the colours are set before the first paint.
	 */
	public void setLookandFeel(Constants.LookAndFeel lookAndFeel) {
		boolean black = lookAndFeel == Constants.LookAndFeel.BLACK;
		setBackground(black ? Color.black : Color.white);
		textColour = black ? Color.green : Color.black;
		gridColour = black ? new Color(0, 100, 0) : Color.lightGray;
		repaint();
	}

	public void setDrawingXAxisTime(boolean drawingXAxisTime) {
		this.drawingXAxisTime = drawingXAxisTime;
		repaint();
	}

	public void setChartStrokeThickness(float chartStrokeThickness) {
		this.chartStrokeThickness = chartStrokeThickness;
		repaint();
	}

	/* milliseconds between ticks */
	public void setRefreshRate(long refreshRate) {
		this.refreshRate = refreshRate;
		repaint();
	}

	public void setDisplayMessageFont(Font displayMessageFont) {
		this.displayMessageFont = displayMessageFont;
		repaint();
	}

	public void setDrawingDisplayMessage(boolean drawingDisplayMessage) {
		this.drawingDisplayMessage = drawingDisplayMessage;
		repaint();
	}

	public void setDisplayMessage(String displayMessage) {
		this.displayMessage = displayMessage;
		repaint();
	}
}
