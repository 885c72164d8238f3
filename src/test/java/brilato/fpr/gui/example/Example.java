/*
 * Both modes share createContext, which the tests also call. It builds an injection context whose
 * services come from the bundle's OSGi registry, and adds the display, the active shell, a logger,
 * a styling engine that applies no CSS, and an ASE service offering eight functions in four
 * categories. In wizard mode the page is injected and given the expert and alternative names
 * before the dialog opens. On Finish it prints each expert's relation as rows of two-decimal
 * values. In preferences mode it opens the dialog, then prints each key's instance value, falling
 * back to the default scope.
 */
package brilato.fpr.gui.example;

import brilato.ase.service.ASEFunction;
import brilato.ase.service.ASEService;
import brilato.ase.service.IASEService;
import brilato.fpr.FPR;
import brilato.fpr.gui.dialog.FPRPreferencesDialog;
import brilato.fpr.gui.wizard.page.PreferencesWizardPage;

import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.FrameworkUtil;

/**
 * Does the host program's part inside the plug-in's bundle: builds the e4 context and, by its
 * first argument, opens the wizard page (wizard EXPERTS ALTERNATIVES, each comma-separated) or the
 * preferences dialog (preferences).
 */
public class Example {
	/**
	 * NODE is the preference node that both main and the dialog test read; KEYS are the three
	 * function keys in random, complete, aggregate order.
	 */
	public static final String NODE = "brilato.fpr";
	public static final String[] KEYS = { "random.fpr.function", "complete.fpr.function", "aggregation.fpr.function" };

	public static void main(String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		IEclipseContext context = createContext(shell);
		// args[0] is required; any value but wizard opens the preferences dialog, while wizard
		// also needs args[1] and args[2], or indexing throws.
		if ("wizard".equals(args[0])) {
			String[] experts = args[1].split(",");
			String[] alternatives = args[2].split(",");
			PreferencesWizardPage page = ContextInjectionFactory.make(PreferencesWizardPage.class, context);
			// The names are set before the dialog opens, because the page builds its table from
			// them on its first paint.
			page.setExperts(experts);
			page.setAlternatives(alternatives);
			new WizardDialog(shell, new Wizard() {
				@Override
				public void addPages() {
					addPage(page);
				}

				@Override
				public boolean performFinish() {
					for (String expert : experts) {
						System.out.println(expert);
						FPR fpr = page.getPreferences().get(expert);
						for (int i = 0; i < alternatives.length; i++) {
							StringBuilder row = new StringBuilder();
							for (int j = 0; j < alternatives.length; j++) {
								// The separator is added only from the second column on, so no row
								// starts with a space.
								row.append(j == 0 ? "" : " ").append(fpr.getValue(i, j));
							}
							System.out.println(row);
						}
					}
					return true;
				}
			}).open();
		} else {
			// The keys are printed after open returns; the instance value wins, else the
			// default-scope value, else null.
			ContextInjectionFactory.make(FPRPreferencesDialog.class, context).open();
			for (String key : KEYS) {
				System.out.println(key + "=" + InstanceScope.INSTANCE.getNode(NODE).get(key,
						DefaultScope.INSTANCE.getNode(NODE).get(key, null)));
			}
		}
		// Disposing the display ends the SWT session; Launcher then stops the framework and exits.
		display.dispose();
	}

	/**
	 * Builds the e4 context as the host program does, with the stand-ins for its ASE service and
	 * styling engine.
	 */
	public static IEclipseContext createContext(Shell shell) {
		// The service context looks up OSGi services through the bundle that loaded Example, so
		// Example must come from that bundle, as Launcher and InFramework arrange;
		// FrameworkUtil.getBundle gives null for a class loaded outside any bundle.
		IEclipseContext services = EclipseContextFactory.getServiceContext(FrameworkUtil.getBundle(Example.class).getBundleContext());
		ContextInjectionFactory.setDefault(services);
		// Host values go into a child, so the tests' context.dispose() drops them without
		// disposing the shared service context.
		IEclipseContext context = services.createChild("host");
		context.set(Display.class, shell.getDisplay());
		// activeShell is the key e4's IServiceConstants.ACTIVE_SHELL names, from which injected
		// dialogs can take their parent shell.
		context.set("activeShell", shell);
		// Every logger requested, for whatever class, is a new StandardErrorLogger.
		context.set(ILoggerProvider.class, type -> new StandardErrorLogger());
		// The host's styling engine applies CSS; this stand-in applies none.
		context.set(IStylingEngine.class, (IStylingEngine) Proxy.newProxyInstance(Example.class.getClassLoader(),
				new Class<?>[] { IStylingEngine.class }, (proxy, method, arguments) -> null));
		// The functions are given in a mixed order, and the dialog test expects each category
		// sorted, so the sorting is the dialog's own. Natural String order puts OWA before
		// arithmeticMean because 'O' sorts before 'a'. netFlowRanking belongs to Ranking, which
		// none of the dialog's three lists shows.
		context.set(IASEService.class, new ASEService(
				new ASEFunction("uniformRandomFPR", "RandomFPR"), new ASEFunction("consistentRandomFPR", "RandomFPR"),
				new ASEFunction("multiplicativeCompletion", "CompleteFPR"), new ASEFunction("additiveCompletion", "CompleteFPR"),
				new ASEFunction("geometricMean", "AggregateFPR"), new ASEFunction("arithmeticMean", "AggregateFPR"),
				new ASEFunction("OWA", "AggregateFPR"), new ASEFunction("netFlowRanking", "Ranking")));
		return context;
	}

	/**
	 * The host's logger: every level to standard error.
	 */
	static class StandardErrorLogger extends Logger {
		@Override
		public boolean isErrorEnabled() {
			return true;
		}

		@Override
		public void error(Throwable t, String message) {
			// Only the message is printed and the Throwable is not, so debug(Throwable) passes
			// String.valueOf(t) as its message to keep it visible.
			System.err.println(message);
		}

		@Override
		public boolean isWarnEnabled() {
			return true;
		}

		@Override
		public void warn(Throwable t, String message) {
			// warn, info, trace and debug all route through error, so every level looks the same
			// on standard error.
			error(t, message);
		}

		@Override
		public boolean isInfoEnabled() {
			return true;
		}

		@Override
		public void info(Throwable t, String message) {
			error(t, message);
		}

		@Override
		public boolean isTraceEnabled() {
			return true;
		}

		@Override
		public void trace(Throwable t, String message) {
			error(t, message);
		}

		@Override
		public boolean isDebugEnabled() {
			return true;
		}

		@Override
		public void debug(Throwable t) {
			error(t, String.valueOf(t));
		}

		@Override
		public void debug(Throwable t, String message) {
			error(t, message);
		}
	}
}
