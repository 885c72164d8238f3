/*
 * Stand-in for KTable's cell editor (de.kupzog.ktable): what a KTable opens on a click in an
 * editable cell.
 */
package de.kupzog.ktable;

import org.eclipse.swt.graphics.Rectangle;

public abstract class KTableCellEditor {
	/**
	 * Opens the editor over the cell's bounds.
	 */
	public abstract void open(KTable table, KTableDefaultModel model, int col, int row, Rectangle bounds);
}
