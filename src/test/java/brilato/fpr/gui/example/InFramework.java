package brilato.fpr.gui.example;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class inside the host runtime: the same-named class loaded from the plug-in's bundle,
 * whose fragment the test classes are.
 */
public class InFramework extends BlockJUnit4ClassRunner {
	public InFramework(Class<?> testClass) throws Exception {
		super(Launcher.boot().loadClass(testClass.getName()));
	}

	@Override
	public void run(RunNotifier notifier) {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(getTestClass().getJavaClass().getClassLoader());
		try {
			super.run(notifier);
		} finally {
			thread.setContextClassLoader(loader);
		}
	}
}
