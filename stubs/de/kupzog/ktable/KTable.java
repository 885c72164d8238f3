/*
 * Stand-in for the KTable widget (de.kupzog.ktable), which no reachable registry serves: a canvas
 * that paints the cells of its model with their renderers, shows their tooltips and opens their
 * editors on a click.
 */
package de.kupzog.ktable;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class KTable extends Canvas {
	private KTableDefaultModel model;
	private int rowsVisible;
	private int colsVisible;

	/**
	 * @param style SWT style bits for the canvas.
	 */
	public KTable(Composite parent, int style) {
		super(parent, style);
		addPaintListener(e -> {
			for (int row = 0; model != null && row < model.doGetRowCount(); row++) {
				for (int col = 0; col < model.doGetColumnCount(); col++) {
					model.doGetCellRenderer(col, row).drawCell(e.gc, getCellRect(col, row), model.doGetContentAt(col, row));
				}
			}
		});
		addMouseMoveListener(e -> {
			Point cell = getCellAt(e);
			String tooltip = cell == null ? null : model.doGetTooltipAt(cell.x, cell.y);
			if (!Objects.equals(tooltip, getToolTipText())) {
				setToolTipText(tooltip);
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				Point cell = getCellAt(e);
				KTableCellEditor editor = cell == null ? null : model.doGetCellEditor(cell.x, cell.y);
				if (editor != null) {
					editor.open(KTable.this, model, cell.x, cell.y, getCellRect(cell.x, cell.y));
				}
			}
		});
	}

	public void setModel(KTableDefaultModel model) {
		this.model = model;
		redraw();
	}

	public KTableDefaultModel getModel() {
		return model;
	}

	public void setNumRowsVisibleInPreferredSize(int rows) {
		rowsVisible = rows;
	}

	public void setNumColsVisibleInPreferredSize(int cols) {
		colsVisible = cols;
	}

	/**
	 * Shows the cursor over the cells; the hotspot is taken from the cursor itself.
	 */
	public void setDefaultCursor(Cursor cursor, Point hotspot) {
		setCursor(cursor);
	}

	/**
	 * The preferred size covers the rows and columns set visible.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Rectangle last = model == null ? new Rectangle(0, 0, 0, 0) : getCellRect(colsVisible - 1, rowsVisible - 1);
		int border = 2 * getBorderWidth();
		return new Point(wHint == SWT.DEFAULT ? last.x + last.width + border : wHint,
				hHint == SWT.DEFAULT ? last.y + last.height + border : hHint);
	}

	/**
	 * Returns the bounds of a cell, columns and rows laid out one after another.
	 */
	public Rectangle getCellRect(int col, int row) {
		Rectangle rect = new Rectangle(0, 0, model.getColumnWidth(col), model.getRowHeight(row));
		for (int c = 0; c < col; c++) {
			rect.x += model.getColumnWidth(c);
		}
		for (int r = 0; r < row; r++) {
			rect.y += model.getRowHeight(r);
		}
		return rect;
	}

	/**
	 * Returns the cell (column, row) under the mouse, or null.
	 */
	private Point getCellAt(MouseEvent e) {
		for (int row = 0; model != null && row < model.doGetRowCount(); row++) {
			for (int col = 0; col < model.doGetColumnCount(); col++) {
				if (getCellRect(col, row).contains(e.x, e.y)) {
					return new Point(col, row);
				}
			}
		}
		return null;
	}
}
