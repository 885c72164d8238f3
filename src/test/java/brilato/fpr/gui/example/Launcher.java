/*
 * boot is the single entry for both main and InFramework. It caches the plug-in bundle in a static
 * field, so the configuration of the first call holds for the whole JVM. Framework storage under
 * target/osgi is wiped on first init, instance preferences go to target/instance, and default
 * preferences come from plugin_customization.ini on the classpath. main invokes Example.main
 * through the bundle's class loader, then stops the system bundle and exits.
 */
package brilato.fpr.gui.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the plug-in's host runtime from a plain classpath: Equinox with every bundle on the
 * classpath (Felix SCR, the e4 bundles, this plug-in and its test fragment), then runs the example
 * inside the plug-in's bundle on the main thread.
 */
public class Launcher {
	private static final String PLUGIN_ID = "brilato.fpr.gui";
	private static Bundle plugin;

	public static void main(String[] args) throws Exception {
		Bundle bundle = boot();
		bundle.loadClass(Example.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
		bundle.getBundleContext().getBundle(0).stop();
		System.exit(0);
	}

	/**
	 * Boots the framework once per JVM and returns the plug-in's bundle.
	 */
	public static synchronized Bundle boot() throws Exception {
		if (plugin != null) {
			return plugin;
		}
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath());
		// Cleaning storage on first init keeps bundles installed by an earlier run from being
		// reused.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Boot delegation to the application loader, which osgi.parentClassloader selects, lets
		// bundle class loaders see JUnit and Hamcrest. A test class loaded from the fragment then
		// shares the org.junit types of the runner.
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*");
		config.put("osgi.parentClassloader", "app");
		config.put("osgi.instance.area", new File("target/instance").toURI().toString());
		config.put("eclipse.pluginCustomization",
				new File(Launcher.class.getResource("/plugin_customization.ini").toURI()).getPath());
		// The first FrameworkFactory found by ServiceLoader is used; if none is on the classpath,
		// next() throws.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		// Under Maven Surefire the test classpath is in surefire.test.class.path, because
		// java.class.path may then hold only the booter jar.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		for (String entry : classPath.split(File.pathSeparator)) {
			File file = new File(entry);
			String name = symbolicName(file);
			// Entries with no symbolic name are skipped, and so is the framework jar itself, whose
			// name may carry directives after a semicolon.
			if (name != null && !name.startsWith("org.eclipse.osgi;") && !name.equals("org.eclipse.osgi")) {
				// The reference: scheme installs the bundle in place from its classpath location
				// instead of copying it into storage.
				bundles.add(context.installBundle("reference:" + file.toURI()));
			}
		}
		for (Bundle bundle : bundles) {
			// Every bundle is installed before any starts, so dependencies resolve; fragments are
			// not started, since they attach to their host.
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
			// If no bundle is named brilato.fpr.gui, plugin stays null and boot returns null.
			if (PLUGIN_ID.equals(bundle.getSymbolicName())) {
				plugin = bundle;
			}
		}
		return plugin;
	}

	/**
	 * Returns the Bundle-SymbolicName of a classpath jar or directory, or null.
	 */
	private static String symbolicName(File file) throws Exception {
		Manifest manifest = null;
		if (file.isFile()) {
			try (JarFile jar = new JarFile(file)) {
				manifest = jar.getManifest();
			}
		} else if (new File(file, JarFile.MANIFEST_NAME).isFile()) {
			try (InputStream in = new FileInputStream(new File(file, JarFile.MANIFEST_NAME))) {
				manifest = new Manifest(in);
			}
		}
		return manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
	}
}
