/*
 * Stand-in for eu.hansolo.custom.SteelCheckBox of the SteelSeries Swing library, which no registry serves:
 * a JCheckBox whose box shows the selected colour when ticked, with the members MonitorDB calls.
 */
package eu.hansolo.custom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;

import eu.hansolo.tools.ColorDef;

public class SteelCheckBox extends JCheckBox {

	private boolean rised = true;
	private boolean colored = false;
	private ColorDef selectedColor = ColorDef.RED;

	public SteelCheckBox() {
		setIcon(new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				int size = getIconWidth() - 1;
				g.setColor(Color.darkGray);
				g.fillRect(x, y, size, size);
				if (isSelected()) {
					g.setColor(colored ? selectedColor.getColor() : Color.lightGray);
					g.fillRect(x + 2, y + 2, size - 3, size - 3);
				}
				g.setColor(Color.gray);
				g.draw3DRect(x, y, size, size, rised);
			}
			public int getIconWidth() { return 12; }
			public int getIconHeight() { return 12; }
		});
	}

	public void setRised(boolean rised) {
		this.rised = rised;
		repaint();
	}

	public void setColored(boolean colored) {
		this.colored = colored;
		repaint();
	}

	public void setSelectedColor(ColorDef selectedColor) {
		this.selectedColor = selectedColor;
		repaint();
	}
}
