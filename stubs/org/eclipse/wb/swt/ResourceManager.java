/*
 * Stand-in for WindowBuilder's ResourceManager, which no reachable registry serves: only the plug-in
 * image lookup that this plug-in calls, done through the OSGi framework.
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.FrameworkUtil;

public class ResourceManager {
	private static final Map<String, Image> IMAGES = new HashMap<>();

	/**
	 * Returns a cached image loaded from the path inside the bundle with the given symbolic name,
	 * or null when there is no such bundle or entry.
	 */
	public static Image getPluginImage(String symbolicName, String path) {
		return IMAGES.computeIfAbsent(symbolicName + '/' + path, key -> Stream
				.of(FrameworkUtil.getBundle(ResourceManager.class).getBundleContext().getBundles())
				.filter(bundle -> symbolicName.equals(bundle.getSymbolicName()))
				.map(bundle -> bundle.getEntry(path)).filter(url -> url != null).findFirst()
				.map(url -> {
					try (InputStream in = url.openStream()) {
						return new Image(Display.getCurrent(), in);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}).orElse(null));
	}
}
