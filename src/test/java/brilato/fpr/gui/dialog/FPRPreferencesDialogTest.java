/*
 * Drives the FPR preferences dialog inside the OSGi runtime through InFramework, finding its
 * widgets by walking the dialog shell's control tree and firing Selection events on them directly
 * rather than clicking. Each test starts from an emptied and flushed instance preferences node and
 * a freshly injected dialog that does not block. The tests then check the three function lists,
 * whether Apply is enabled, and what ends up in the node and in its file on disk.
 */
package brilato.fpr.gui.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brilato.fpr.gui.example.Example;
import brilato.fpr.gui.example.InFramework;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InFramework.class)
public class FPRPreferencesDialogTest {
	private final IEclipsePreferences node = InstanceScope.INSTANCE.getNode(Example.NODE);
	private Shell shell;
	private IEclipseContext context;
	private FPRPreferencesDialog dialog;

	@Before
	public void open() throws Exception {
		// Clearing and flushing first means no test sees a choice stored by another, so the dialog
		// falls back to the default-scope values, which Launcher loads through
		// eclipse.pluginCustomization.
		node.clear();
		node.flush();
		shell = new Shell(Display.getDefault());
		context = Example.createContext(shell);
		openDialog();
	}

	@After
	public void close() {
		shell.dispose();
		context.dispose();
	}

	private void openDialog() {
		dialog = ContextInjectionFactory.make(FPRPreferencesDialog.class, context);
		// Without blocking, open returns at once, so the test can drive the dialog on the same
		// thread instead of waiting for it to close.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	/**
	 * Depth-first walk that gathers, in tree order, the control itself and every descendant of the
	 * given type; list() and button() rely on that order.
	 */
	private static void collect(Control control, Class<?> type, List<Control> found) {
		if (type.isInstance(control)) {
			found.add(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, type, found);
			}
		}
	}

	/**
	 * The random, complete and aggregate function lists, in that order.
	 */
	private org.eclipse.swt.widgets.List list(int index) {
		// The tree is searched afresh on each call, so a dialog reopened by openDialog is found
		// through the new dialog field.
		List<Control> lists = new ArrayList<>();
		collect(dialog.getShell(), org.eclipse.swt.widgets.List.class, lists);
		return (org.eclipse.swt.widgets.List) lists.get(index);
	}

	private void select(int list, String function) {
		// setSelection does not fire Selection itself, so the event is sent by hand to reach the
		// dialog's listener.
		list(list).setSelection(list(list).indexOf(function));
		list(list).notifyListeners(SWT.Selection, new Event());
	}

	private Button button(String text) {
		List<Control> buttons = new ArrayList<>();
		collect(dialog.getShell(), Button.class, buttons);
		// findFirst().get() throws when no button has exactly that text, so a changed label fails
		// the test here.
		return (Button) buttons.stream().filter(b -> text.equals(((Button) b).getText())).findFirst().get();
	}

	private void press(String text) {
		button(text).notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void listsEachCategorySortedWithTheDefaultsSelected() {
		assertArrayEquals(new String[] { "consistentRandomFPR", "uniformRandomFPR" }, list(0).getItems());
		assertArrayEquals(new String[] { "additiveCompletion", "multiplicativeCompletion" }, list(1).getItems());
		assertArrayEquals(new String[] { "OWA", "arithmeticMean", "geometricMean" }, list(2).getItems());
		assertArrayEquals(new String[] { "uniformRandomFPR" }, list(0).getSelection());
		assertArrayEquals(new String[] { "additiveCompletion" }, list(1).getSelection());
		assertArrayEquals(new String[] { "arithmeticMean" }, list(2).getSelection());
		// Apply starts disabled because no choice differs yet from what is stored.
		assertFalse(button("Apply").isEnabled());
	}

	@Test
	public void applyStoresAndFlushesTheChosenFunction() throws Exception {
		// Choosing a function other than the current one makes the choice differ from the node,
		// which enables Apply.
		select(0, "consistentRandomFPR");
		assertTrue(button("Apply").isEnabled());
		press("Apply");
		assertFalse(button("Apply").isEnabled());
		assertEquals("consistentRandomFPR", node.get("random.fpr.function", null));
		// The path is the instance-scope settings file under target/instance, the instance area
		// Launcher sets, so this checks that Apply flushed the node to disk and did not only set
		// the value.
		assertTrue(Files.readString(Paths.get("target/instance/.metadata/.plugins/org.eclipse.core.runtime/.settings/brilato.fpr.prefs"))
				.contains("random.fpr.function=consistentRandomFPR"));
		// Choosing a function and then the stored one again leaves nothing to apply.
		select(2, "OWA");
		select(2, "arithmeticMean");
		assertFalse(button("Apply").isEnabled());
	}

	@Test
	public void okStoresAndClosesWhileCancelStoresNothing() {
		select(1, "multiplicativeCompletion");
		press("Cancel");
		// Cancel writes nothing, so the key stays absent rather than holding the default.
		assertEquals(Window.CANCEL, dialog.getReturnCode());
		assertNull(node.get("complete.fpr.function", null));
		// The cancelled dialog is closed, so a new one is injected for the OK half of the test.
		openDialog();
		select(2, "OWA");
		press("OK");
		assertEquals(Window.OK, dialog.getReturnCode());
		// A null shell shows that OK closed the dialog.
		assertNull(dialog.getShell());
		assertEquals("OWA", node.get("aggregation.fpr.function", null));
	}

	@Test
	public void restoreDefaultsClearsTheNodeAndReselectsTheDefaults() {
		select(0, "consistentRandomFPR");
		press("Apply");
		press("Restore defaults");
		// Restore defaults removes the key from the instance node instead of writing the default
		// into it, and the list goes back to the default-scope choice.
		assertNull(node.get("random.fpr.function", null));
		assertArrayEquals(new String[] { "uniformRandomFPR" }, list(0).getSelection());
		assertFalse(button("Apply").isEnabled());
	}
}
