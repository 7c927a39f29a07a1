package com.ixnora.monitordb;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/*
 * One line of a chart's legend: a swatch of the category's colour and its name.
 */
public class LegendEntry extends JLabel {

	public LegendEntry(String category, final Color colour) {
		super(category, new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(colour);
				g.fillRect(x, y, getIconWidth(), getIconHeight());
			}
			public int getIconWidth() { return 10; }
			public int getIconHeight() { return 10; }
		}, LEFT);
		setForeground(Color.green);
		setFont(new Font("Arial", Font.PLAIN, 10));
	}
}
