/*
 * Stand-in for eu.hansolo.tools.ColorDef of the SteelSeries Swing library, which no registry serves:
 * only the colour that MonitorDB uses.
 */
package eu.hansolo.tools;

import java.awt.Color;

public enum ColorDef {
	RED(new Color(213, 0, 0));

	private final Color color;

	ColorDef(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}
}
