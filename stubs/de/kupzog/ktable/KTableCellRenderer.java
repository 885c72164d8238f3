/*
 * Stand-in for KTable's cell renderer (de.kupzog.ktable): what a KTable paints a cell with.
 */
package de.kupzog.ktable;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public interface KTableCellRenderer {
	void drawCell(GC gc, Rectangle bounds, Object content);
}
