/*
 * Adapts one FPR to a KTable as a square grid: the first row and column label the alternatives
 * x1..xn, the diagonal is blank and every other cell shows fpr.getValue(row - 1, col - 1). The
 * alternatives, FPR, parent table and messages arrive by field injection, so configTheme, which
 * runs after injection, sizes and styles the model. Only cells above the diagonal get an editor;
 * an edit is parsed, checked against [0, 1], written with setValueSymmetrically and followed by a
 * redraw of the parent table.
 */
package brilato.fpr.gui.contentprovider;

import brilato.fpr.FPR;
import brilato.fpr.gui.l10n.Messages;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableDefaultModel;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Content provider for a KTable.
 */
public class FPRContentProvider extends KTableDefaultModel {
	/**
	 * The maximum value for a cell.
	 */
	private static final float MAXIMUM_VALUE = 1.0f;

	/**
	 * The minimum value for a cell.
	 */
	private static final float MINIMUM_VALUE = 0.0f;

	/**
	 * The indifference value for a cell.
	 */
	private static final float INDIFFERENCE_VALUE = 0.5f;

	/**
	 * The default cell height.
	 */
	private static final int CELL_HEIGHT = 40;

	/**
	 * The default cell width.
	 */
	private static final int CELL_WIDTH = 40;
	
	/**
	 * The default font size.
	 */
	private static final int FONT_SIZE = 9;

	/**
	 * The prefix used to abbreviate alternatives.
	 */
	private static final String ABBREVIATION_PREFIX = "x";

	/**
	 * The text cell renderer.
	 */
	private TextCellRenderer m_textRenderer;

	/**
	 * The fixed cell renderer.
	 */
	private FixedCellRenderer m_fixedRenderer;

	/**
	 * Fixed cell renderer for use in the table.
	 */
	private FixedCellRenderer m_fixedRenderersInTable;

	/**
	 * The alternatives.
	 */
	@Inject
	private String[] alternatives;

	/**
	 * The FPR.
	 */
	@Inject
	private FPR fpr;

	/**
	 * The parent table.
	 */
	@Inject
	private KTable parent;
	
	/**
	 * The internationalized messages to display.
	 */
	@Inject
	@Translation
	private Messages messages;

	/**
	 * Constructs a FPRContentProvider.
	 */
	public FPRContentProvider() {
		super();
		// Renderers are built here but styled in setDesign, because their fonts need
		// messages.font, which is injected only after construction.
		m_textRenderer = new TextCellRenderer(1073741840);
		m_fixedRenderer = new FixedCellRenderer(5);
		m_fixedRenderersInTable = new FixedCellRenderer(20);
	}
	
	@PostConstruct
	public void configTheme() {
		// Injected fields are set by now, so the model can be initialized and styled from the
		// alternatives and messages.
		initialize();
		setDesign();
	}

	/**
	 * Sets the design properties for the table.
	 */
	private void setDesign() {
		m_textRenderer.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN));
		m_textRenderer.setAlignment(55);
		m_textRenderer.setFont(SWTResourceManager.getFont(messages.font, FONT_SIZE, SWT.NORMAL));
		m_fixedRenderer.setAlignment(55);
		m_fixedRenderer.setFont(SWTResourceManager.getFont(messages.font, FONT_SIZE, SWT.BOLD));
		m_fixedRenderersInTable.setAlignment(55);
		m_fixedRenderersInTable.setFont(SWTResourceManager.getFont(messages.font, FONT_SIZE, SWT.NORMAL));
	}

	@Override
	public Object doGetContentAt(int col, int row) {
		// Grid indices are one more than FPR indices because of the header row and column; for
		// example col 3, row 2 shows fpr.getValue(1, 2).
		Object content = "";
		try {
			if (col == 0 && row == 0) {
				content = "";
			} else if (col == 0) {
				content = alternativeAbbreviation(row);
			} else if (row == 0) {
				content = alternativeAbbreviation(col);
			} else if (row == col) {
				content = "";
			} else {
				content = fpr.getValue(row - 1, col - 1);
			}
		} catch (Exception e) {
			content = new Double(INDIFFERENCE_VALUE);
		}
		return content;
	}

	/**
	 * Returns the abbreviation associated to the given alternative position.
	 * @param pos The alternative position.
	 * @return The abbreviation.
	 */
	private static String alternativeAbbreviation(int pos) {
		// Uses the grid index as it is, so row 1 yields "x1" and alternative index i appears as
		// x(i+1).
		return new StringBuilder(ABBREVIATION_PREFIX).append(pos).toString();
	}

	@Override
	public KTableCellEditor doGetCellEditor(int col, int row) {
		// Fixed cells (the header row and column, the diagonal and the lower triangle) get no
		// editor, so only cells above the diagonal can be typed into.
		if (isFixedCell(col, row))
			return null;
		return new KTableCellEditorText();
	}

	@Override
	public void doSetContentAt(int col, int row, Object value) {
		// Text that is not a number, or that lies outside [0, 1] such as "1.5", is dropped and the
		// FPR stays unchanged; "0.7" typed at col 3, row 1 is stored at FPR position (0, 2), and
		// the redraw repaints every cell that the symmetric write changed.
		try {
			Float cellValue = Float.parseFloat((String) value);
			if (cellValue >= MINIMUM_VALUE && cellValue <= MAXIMUM_VALUE) {
				fpr.setValueSymmetrically(row - 1, col - 1, cellValue);
				parent.redraw();
			}
		} catch (NumberFormatException e) {

		}
	}

	@Override
	public int doGetRowCount() {
		// One row per alternative plus the fixed rows; the column count mirrors this, which keeps
		// the grid square.
		return alternatives.length + getFixedRowCount();
	}

	@Override
	public int getFixedHeaderRowCount() {
		return 1;
	}

	@Override
	public int doGetColumnCount() {
		return alternatives.length + getFixedColumnCount();
	}

	@Override
	public int getFixedHeaderColumnCount() {
		return 1;
	}

	@Override
	public int getFixedSelectableRowCount() {
		return 0;
	}

	@Override
	public int getFixedSelectableColumnCount() {
		return 0;
	}

	@Override
	public boolean isColumnResizable(int col) {
		return false;
	}

	@Override
	public int getInitialFirstRowHeight() {
		return CELL_HEIGHT;
	}

	@Override
	public boolean isRowResizable(int row) {
		return false;
	}

	@Override
	public int getRowHeightMinimum() {
		return CELL_HEIGHT;
	}

	@Override
	public boolean isFixedCell(int col, int row) {
		// col <= row covers the first column, the diagonal and the lower triangle, and the row
		// test adds the header row; for example (col 0, row 2) and (col 1, row 3) are fixed, while
		// (col 3, row 1) is editable.
		if (col <= row)
			return true;
		if (row < getFixedRowCount())
			return true;
		return false;
	}

	@Override
	public boolean isHeaderCell(int col, int row) {
		return isFixedCell(col, row);
	}

	@Override
	public KTableCellRenderer doGetCellRenderer(int col, int row) {
		// Fixed cells outside the headers, meaning the diagonal and the lower triangle, get the
		// in-table renderer; header cells get the other fixed renderer.
		if (isFixedCell(col, row)) {
			if (col >= getFixedColumnCount() && row >= getFixedRowCount())
				return m_fixedRenderersInTable;
			return m_fixedRenderer;
		}
		return m_textRenderer;
	}

	@Override
	public Point doBelongsToCell(int col, int row) {
		return null;
	}

	@Override
	public int getInitialColumnWidth(int column) {
		return CELL_WIDTH;
	}

	@Override
	public int getInitialRowHeight(int row) {
		return CELL_HEIGHT;
	}

	public String doGetTooltipAt(int col, int row) {
		// Header cells show the full alternative name and data cells show row/column
		// abbreviations; col 3, row 2 gives "x2/x3".
		if (col == 0 && row == 0) {
			return "";
		} else if (col < getFixedColumnCount()) {
			return alternatives[row - 1];
		} else if (row < getFixedRowCount()) {
			return alternatives[col - 1];
		} else {
			return new StringBuilder(alternativeAbbreviation(row)).append('/').append(alternativeAbbreviation(col))
					.toString();
		}
	}

}
