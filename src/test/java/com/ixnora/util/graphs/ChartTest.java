/*
 * Builds two-category charts, red then blue, sized to a 300 by 200 image, feeds them rows of
 * values, paints them onto an RGB image and checks which pixels took each category's colour.
 * chart() and paint() are shared by every test, and rowsOf() and middleDiffers() read the image
 * back to locate each category and to detect an overlay in the middle band.
 */
package com.ixnora.util.graphs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.ixnora.util.Constants;

/*
 * Paints charts to images and looks for the categories' colours where their data puts them.
 */
public class ChartTest {

	private static final int WIDTH = 300;
	private static final int HEIGHT = 200;

	private static Chart chart(Chart.ChartType type, Long[]... ticks) {
		Chart chart = new Chart(type, 10, 2, new Color[] {Color.red, Color.blue}, new String[] {"low", "high"},
				Constants.LookAndFeel.BLACK);
		chart.setSize(WIDTH, HEIGHT);
		// Each array is passed to putData in order and holds one value per category, in the order
		// of the colours.
		for (Long[] tick : ticks) {
			chart.putData(tick);
		}
		return chart;
	}

	private static BufferedImage paint(Chart chart) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		chart.paint(image.getGraphics());
		return image;
	}

	/* The rows of a column of the image that are of the colour */
	private static int[] rowsOf(BufferedImage image, int x, Color colour) {
		// Rows come back in ascending y, so index 0 is the topmost pixel of the colour and the
		// last index the bottommost; only exact RGB matches count.
		return java.util.stream.IntStream.range(0, HEIGHT).filter(y -> image.getRGB(x, y) == colour.getRGB()).toArray();
	}

	@Test
	void areaChartStacksTheCategoriesInOrder() {
		BufferedImage image = paint(chart(Chart.ChartType.AREACHART, new Long[] {10L, 10L}, new Long[] {10L, 10L}, new Long[] {10L, 10L}));
		int x = WIDTH - 10;
		int[] red = rowsOf(image, x, Color.red);
		int[] blue = rowsOf(image, x, Color.blue);
		assertTrue(red.length > HEIGHT / 3 && blue.length > HEIGHT / 3, red.length + " " + blue.length);
		// Smaller y is higher, so blue lying wholly above red's top row means blue is stacked on
		// red.
		assertTrue(blue[blue.length - 1] < red[0], "the second category is stacked on the first");
		// Red reaching the bottom and blue the top means the scale's maximum is the stacked total
		// of 20, not a single value of 10.
		assertTrue(red[red.length - 1] > HEIGHT - 10 && blue[0] < 15, "the scale holds the total");
		assertEquals(Color.black.getRGB(), image.getRGB(WIDTH / 4, HEIGHT / 2), "nothing left of the oldest tick");
	}

	@Test
	void lineChartDrawsEachCategoryAtItsValue() {
		BufferedImage image = paint(chart(Chart.ChartType.LINECHART, new Long[] {5L, 20L}, new Long[] {5L, 20L}));
		int x = WIDTH - 10;
		int[] red = rowsOf(image, x, Color.red);
		int[] blue = rowsOf(image, x, Color.blue);
		assertTrue(red.length > 0 && red.length < 6 && blue.length > 0 && blue.length < 6);
		// With blue's 20 as the top, 5 sits a quarter up, near y = 200 * 3 / 4 = 150.
		assertTrue(Math.abs(red[0] - HEIGHT * 3 / 4) < 10, "5 of 20 is a quarter up: " + red[0]);
		assertTrue(blue[0] < 10, "20 is the top: " + blue[0]);
	}

	private static boolean middleDiffers(BufferedImage a, BufferedImage b) {
		for (int x = 0; x < WIDTH; x++) {
			// Rows 66 to 132 are compared across the full width, and the first differing pixel
			// ends the scan.
			for (int y = HEIGHT / 3; y < HEIGHT * 2 / 3; y++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void displayMessageShowsOverTheChartWhenDrawn() {
		Chart chart = chart(Chart.ChartType.LINECHART, new Long[] {5L, 20L});
		BufferedImage without = paint(chart);
		chart.setDisplayMessage("ORA-12541: no listener");
		// A message that is set but not marked for drawing leaves the image unchanged.
		assertFalse(middleDiffers(without, paint(chart)));
		chart.setDrawingDisplayMessage(true);
		assertTrue(middleDiffers(without, paint(chart)));
		chart.setLookandFeel(Constants.LookAndFeel.WHITE);
		// Pixel (1, 1) takes the background of the look and feel, which is white after the switch
		// from BLACK.
		assertEquals(Color.white.getRGB(), paint(chart).getRGB(1, 1));
	}
}
