/*
 * Stacks the visible children of a container one below another at their preferred heights, with
 * hgap at each side and vgap above, between and below them. preferredLayoutSize adds up the same
 * heights and gaps that layoutContainer steps through, so the two agree. With
 * maximizeOtherDimension set, each child takes the container's inner width instead of its own.
 */
package com.ixnora.util.layoutmanagers;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/*
 * Places the visible components of a container top to bottom at their preferred heights,
 * optionally stretching each one to the container's width.
 */
public class VerticalFlowLayout implements LayoutManager {

	private int hgap = 5;
	private int vgap = 5;
	private boolean maximizeOtherDimension = false;

	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	public void setVgap(int vgap) {
		this.vgap = vgap;
	}

	public void setMaximizeOtherDimension(boolean maximizeOtherDimension) {
		this.maximizeOtherDimension = maximizeOtherDimension;
	}

	/**
	 * Children are read from the container at each layout, so there is nothing to record here or
	 * in removeLayoutComponent.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int width = 0;
		// Starting with one gap and adding one after each child: two children 100 high with vgap 5
		// need 5 + 105 + 105 = 215.
		int height = vgap;
		for (Component component : parent.getComponents()) {
			if (component.isVisible()) {
				Dimension d = component.getPreferredSize();
				width = Math.max(width, d.width);
				height += d.height + vgap;
			}
		}
		return new Dimension(width + 2 * hgap + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		// No shrinking below the preferred size is offered.
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		// Inner width less a gap on each side, which stretched children fill.
		int available = parent.getWidth() - insets.left - insets.right - 2 * hgap;
		int y = insets.top + vgap;
		for (Component component : parent.getComponents()) {
			if (component.isVisible()) {
				Dimension d = component.getPreferredSize();
				component.setBounds(insets.left + hgap, y, maximizeOtherDimension ? available : d.width, d.height);
				y += d.height + vgap;
			}
		}
	}
}
