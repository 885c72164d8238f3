/*
 * Stand-in for KTable's SWTX helper (de.kupzog.ktable): only the image loading this plug-in calls.
 */
package de.kupzog.ktable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTX {
	/**
	 * Loads the image from the named classpath resource.
	 */
	public static Image loadImageResource(Display display, String name) {
		try (InputStream in = SWTX.class.getResourceAsStream(name)) {
			return new Image(display, in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
