/*
 * Stand-in for KTable's text renderer (de.kupzog.ktable): draws a cell's content as text with its
 * font, colour and alignment on a list background.
 */
package de.kupzog.ktable.renderers;

import de.kupzog.ktable.KTableCellRenderer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class TextCellRenderer implements KTableCellRenderer {
	protected int background = SWT.COLOR_LIST_BACKGROUND;
	private Color foreground;
	private Font font;
	private int alignment;

	/**
	 * @param style the real widget's drawing flags; this stand-in draws one look for all.
	 */
	public TextCellRenderer(int style) {
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * @param alignment bits 0-1 horizontal and bits 4-5 vertical: 1 left or top, 2 right or bottom,
	 * 3 centre.
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	@Override
	public void drawCell(GC gc, Rectangle bounds, Object content) {
		Display display = Display.getCurrent();
		gc.setBackground(display.getSystemColor(background));
		gc.fillRectangle(bounds);
		gc.setFont(font);
		gc.setForeground(foreground != null ? foreground : display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		String text = String.valueOf(content);
		Point extent = gc.textExtent(text);
		gc.drawText(text, bounds.x + offset(alignment, bounds.width - extent.x),
				bounds.y + offset(alignment >> 4, bounds.height - extent.y), true);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawPolyline(new int[] { bounds.x, bounds.y + bounds.height - 1, bounds.x + bounds.width - 1,
				bounds.y + bounds.height - 1, bounds.x + bounds.width - 1, bounds.y });
	}

	private static int offset(int placement, int room) {
		switch (placement & 3) {
		case 2:
			return room;
		case 3:
			return room / 2;
		default:
			return 0;
		}
	}
}
