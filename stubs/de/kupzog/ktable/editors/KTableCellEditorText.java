/*
 * Stand-in for KTable's text cell editor (de.kupzog.ktable): a Text over the cell that hands the
 * typed String to the model.
 */
package de.kupzog.ktable.editors;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableDefaultModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;

public class KTableCellEditorText extends KTableCellEditor {
	private Text text;

	@Override
	public void open(KTable table, KTableDefaultModel model, int col, int row, Rectangle bounds) {
		text = new Text(table, SWT.NONE);
		text.setBounds(bounds);
		text.setText(String.valueOf(model.doGetContentAt(col, row)));
		text.selectAll();
		text.setFocus();
		// Enter saves and Escape cancels; neither reaches the dialog's default or cancel button.
		text.addTraverseListener(e -> {
			if (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ESCAPE) {
				e.doit = false;
				close(table, model, col, row, e.detail == SWT.TRAVERSE_RETURN);
			}
		});
		text.addFocusListener(FocusListener.focusLostAdapter(e -> close(table, model, col, row, true)));
	}

	/**
	 * Disposes the Text once, handing its String to the model when saving.
	 */
	private void close(KTable table, KTableDefaultModel model, int col, int row, boolean save) {
		if (text == null) {
			return;
		}
		Text closing = text;
		text = null;
		String value = closing.getText();
		closing.dispose();
		if (save) {
			model.doSetContentAt(col, row, value);
		}
		table.redraw();
	}
}
