/*
 * Checks ResultsChart without a database: that setLookAndFeel recolours the panel and a label
 * added to it, and how parseColor turns colour names into colours.
 */
package com.ixnora.monitordb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.ixnora.util.Constants;

/*
 * The look and colour names of a chart panel.
 */
public class ResultsChartTest {

	@Test
	void lookAndFeelTurnsThePanelAndItsLabels() {
		ResultsChart chart = new ResultsChart(true);
		JLabel title = new JLabel("title");
		// A plain label added as a child shows that setLookAndFeel reaches the panel's components
		// as well as its background.
		chart.add(title);

		chart.setLookAndFeel(Constants.LookAndFeel.WHITE);
		assertEquals(Color.white, chart.getBackground());
		assertEquals(Color.black, title.getForeground());

		chart.setLookAndFeel(Constants.LookAndFeel.BLACK);
		assertEquals(Color.black, chart.getBackground());
		assertEquals(new Color(45, 247, 14), title.getForeground());
	}

	@Test
	void colourNames() throws Exception {
		assertEquals(new Color(240, 110, 170), ResultsChart.parseColor("Pink"));
		assertEquals(Color.orange, ResultsChart.parseColor("orange"));
		// Spaces after the commas are accepted; a non-numeric part or an unknown name falls back
		// to red.
		assertEquals(new Color(1, 2, 3), ResultsChart.parseColor("color(1, 2,3)"));
		assertEquals(Color.red, ResultsChart.parseColor("color(1,x,3)"));
		assertEquals(Color.red, ResultsChart.parseColor("Mauve"));
	}
}
