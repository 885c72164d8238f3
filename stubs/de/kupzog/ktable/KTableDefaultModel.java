/*
 * Stand-in for KTable's table model (de.kupzog.ktable): the sizes, contents, renderers, editors and
 * tooltips a KTable asks its model for.
 */
package de.kupzog.ktable;

import org.eclipse.swt.graphics.Point;

public abstract class KTableDefaultModel {
	private int[] columnWidths;
	private int[] rowHeights;

	/**
	 * Takes the initial column widths and row heights from the subclass.
	 */
	public void initialize() {
		columnWidths = new int[doGetColumnCount()];
		for (int col = 0; col < columnWidths.length; col++) {
			columnWidths[col] = getInitialColumnWidth(col);
		}
		rowHeights = new int[doGetRowCount()];
		for (int row = 0; row < rowHeights.length; row++) {
			rowHeights[row] = Math.max(getRowHeightMinimum(), row == 0 ? getInitialFirstRowHeight() : getInitialRowHeight(row));
		}
	}

	public int getColumnWidth(int col) {
		return columnWidths[col];
	}

	public int getRowHeight(int row) {
		return rowHeights[row];
	}

	public int getFixedRowCount() {
		return getFixedHeaderRowCount() + getFixedSelectableRowCount();
	}

	public int getFixedColumnCount() {
		return getFixedHeaderColumnCount() + getFixedSelectableColumnCount();
	}

	public abstract Object doGetContentAt(int col, int row);

	public abstract KTableCellEditor doGetCellEditor(int col, int row);

	public abstract void doSetContentAt(int col, int row, Object value);

	public abstract KTableCellRenderer doGetCellRenderer(int col, int row);

	public abstract String doGetTooltipAt(int col, int row);

	public abstract int doGetRowCount();

	public abstract int doGetColumnCount();

	public abstract int getFixedHeaderRowCount();

	public abstract int getFixedHeaderColumnCount();

	public abstract int getFixedSelectableRowCount();

	public abstract int getFixedSelectableColumnCount();

	public abstract boolean isColumnResizable(int col);

	public abstract boolean isRowResizable(int row);

	public abstract int getInitialFirstRowHeight();

	public abstract int getRowHeightMinimum();

	public abstract int getInitialColumnWidth(int column);

	public abstract int getInitialRowHeight(int row);

	public abstract boolean isFixedCell(int col, int row);

	public abstract boolean isHeaderCell(int col, int row);

	public abstract Point doBelongsToCell(int col, int row);
}
