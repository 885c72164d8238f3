/*
 * Stand-in for WindowBuilder's SWTResourceManager, which no reachable registry serves: only the
 * font lookup that this plug-in calls.
 */
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<String, Font> FONTS = new HashMap<>();

	/**
	 * Returns a cached font of the given family, height and SWT style.
	 */
	public static Font getFont(String name, int height, int style) {
		return FONTS.computeIfAbsent(name + '|' + height + '|' + style,
				key -> new Font(Display.getCurrent(), name, height, style));
	}
}
