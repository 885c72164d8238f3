/*
 * Stand-in for KTable's fixed-cell renderer (de.kupzog.ktable): a text renderer on the widget
 * background, for header and read-only cells.
 */
package de.kupzog.ktable.renderers;

import org.eclipse.swt.SWT;

public class FixedCellRenderer extends TextCellRenderer {
	public FixedCellRenderer(int style) {
		super(style);
		background = SWT.COLOR_WIDGET_BACKGROUND;
	}
}
