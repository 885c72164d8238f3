/*
 * Builds a preferences dialog where the user picks one function for each of three categories,
 * taken from the functions that the injected ASE service reports, and stores the choices in the
 * "brilato.fpr" preference node. Injected preference setters fill currentValues with the stored
 * choices. The selection listeners record each pick in changes and prune any pick that equals its
 * current value. The Apply button is enabled only while changes is non-empty. OK and Apply write
 * the pending changes with put and flush; Cancel closes without writing; Restore clears the node
 * and reselects the viewers.
 */
package brilato.fpr.gui.dialog;

import brilato.ase.service.IASEService;
import brilato.fpr.gui.icons.Icons;
import brilato.fpr.gui.l10n.Messages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;
import org.osgi.service.prefs.BackingStoreException;

/**
 * JFace dialog with a title area, created through E4 injection: constructor first, then the
 * injected fields and methods, then the widgets when the dialog opens.
 */
public class FPRPreferencesDialog extends TitleAreaDialog {
	private static final String PLUGIN_ID = "brilato.fpr.gui";
	private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
	private static final int BUTTON_OK = IDialogConstants.OK_ID;
	private static final int BUTTON_CANCEL = IDialogConstants.CANCEL_ID;
	/**
	 * Custom button IDs, matched only by buttonPressed and configureButtons.
	 */
	private static final int BUTTON_RESTORE = 7;
	private static final int BUTTON_APPLY = 10;
	/**
	 * Category names; each is compared against a function's category to fill the viewer of the
	 * same name.
	 */
	private static final String RANDOM_FPR_MODULE = "RandomFPR";
	private static final String COMPLETE_FPR_MODULE = "CompleteFPR";
	private static final String AGGREGATE_FPR_MODULE = "AggregateFPR";
	/**
	 * Minimum list height in pixels, passed to GridDataFactory.minSize so each list keeps some
	 * rows visible when the dialog shrinks.
	 */
	private static final int FPR_RANDOM_FUNCTION_LIST_MIN_Y = 100;
	private static final int FPR_COMPLETE_FUNCTION_LIST_MIN_Y = 100;
	private static final int FPR_AGGREGATE_FUNCTION_LIST_MIN_Y = 100;

	private Composite container;
	private ListViewer randomFPRFunctionListViewer;
	private ListViewer completeFPRFunctionListViewer;
	private ListViewer aggregateFPRFunctionListViewer;
	/**
	 * Pending edits keyed by preference key; an entry exists only while it differs from the value
	 * in currentValues.
	 */
	private Map<String, Object> changes;
	/**
	 * Values read from the preference node through the injected setters below, keyed the same way
	 * as changes.
	 */
	private Map<String, Object> currentValues;
	/**
	 * Sorted function names per category, built once each time the dialog area is created.
	 */
	private Map<String, List<String>> functionsByName;

	@Inject
	private IASEService aseService;
	@Inject @Translation
	private Messages messages;
	@Inject @Translation
	private Icons icons;
	@Inject
	private IStylingEngine engine;
	@Inject @Preference(nodePath = "brilato.fpr")
	private IEclipsePreferences fprPreferences;
	private Logger logger;

	/**
	 * @param loggerProvider
	 * the logger provider for the class
	 */
	@Inject
	public void instantiateLogger(final ILoggerProvider loggerProvider) {
		// The logger is obtained per class through the injected provider and is used only to
		// report failed flush or clear calls.
		logger = loggerProvider.getClassLogger(this.getClass());
	}

	/**
	 * Sets the initial Random FPR function value
	 * 
	 * @param randomFPRFunction
	 * the initial Random FPR function
	 */
	@Inject
	private void setDefaultRandomFPRFunction(
			@Preference(nodePath = "brilato.fpr",
			value = "random.fpr.function") String randomFPRFunction) {
		// currentValues is reached through the lazy getter, so this works whichever injected
		// method runs first.
		getCurrentValues().put("random.fpr.function", randomFPRFunction);
	}

	/**
	 * Sets the initial Complete FPR function value
	 * 
	 * @param completeFPRFunction
	 * the initial Complete FPR function
	 */
	@Inject
	private void setDefaultCompleteFPRFunction(
			@Preference(nodePath = "brilato.fpr",
			value = "complete.fpr.function") String completeFPRFunction) {
		getCurrentValues().put("complete.fpr.function", completeFPRFunction);
	}

	/**
	 * Sets the initial Aggregate FPR function value
	 * 
	 * @param aggregateFPRFunction
	 * the initial Aggregate FPR function
	 */
	@Inject
	private void setDefaultAggregateFPRFunction(
			@Preference(nodePath = "brilato.fpr",
			value = "aggregation.fpr.function") String aggregateFPRFunction) {
		getCurrentValues().put("aggregation.fpr.function", aggregateFPRFunction);
	}

	/**
	 * Retrieves the map with current values
	 * 
	 * @return
	 * the map with current values
	 */
	private Map<String, Object> getCurrentValues() {
		// Created on first use, so any caller may run first without null checks.
		if (currentValues == null) {
			currentValues = new HashMap<>();
		}
		return currentValues;
	}

	/**
	 * Retrieves the changes that need to be performed
	 * 
	 * @return
	 * the changes that need to be performed
	 */
	private Map<String, Object> getChanges() {
		// Created lazily for the same reason as currentValues; applyChanges empties it but never
		// discards it.
		if (changes == null) {
			changes = new HashMap<>();
		}
		return changes;
	}

	/**
	 * @param shell
	 * the parent shell that opens the dialog
	 */
	@Inject
	public FPRPreferencesDialog(@Named("activeShell") Shell shell) {
		// The shell comes from the injection context's "activeShell" entry, so the dialog opens
		// over the active window.
		super(shell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().applyTo(container);

		// The shell exists by the time this runs, so styleDialog can set its CSS class and text.
		styleDialog();
		// Function lists must be built before the groups, since each viewer's input is read from
		// functionsByName.
		generateFunctionsByName();
		createRandomFPRFunctionGroup();
		createCompleteFPRFunctionGroup();
		createAggregateFPRFunctionGroup();
		// Listeners are hooked before setSelection, so the initial selection goes through
		// analizeChanges. JFace builds the dialog area before the button bar, so configureButtons
		// finds no Apply button yet.
		hookListeners();
		setSelection();

		return container;
	}

	private void generateFunctionsByName() {
		functionsByName = new HashMap<String, List<String>>();
		functionsByName.put(RANDOM_FPR_MODULE, generateCategoryFunctionList(RANDOM_FPR_MODULE));
		functionsByName.put(COMPLETE_FPR_MODULE, generateCategoryFunctionList(COMPLETE_FPR_MODULE));
		functionsByName.put(AGGREGATE_FPR_MODULE, generateCategoryFunctionList(AGGREGATE_FPR_MODULE));
	}

	private List<String> generateCategoryFunctionList(final String category) {
		// Keeps the functions whose category equals the given one, by name in natural String
		// order; a category with no functions yields an empty list.
		return aseService.getFunctions().values()
				.stream()
				.filter(f -> f.getCategory().equals(category))
				.map(f -> f.getName())
				.sorted((final String f1, final String f2) -> f1.compareTo(f2))
				.collect(Collectors.toList());
	}

	private void styleDialog() {
		engine.setClassname(getShell(), DIALOG_CLASS_SHELL);
		getShell().setText(messages.configure_fpr);
		setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.modify_preferences));
		setTitle(messages.configure_fpr);
		setMessage(messages.configure_fpr_description, IMessageProvider.NONE);
	}

	private void createRandomFPRFunctionGroup() {
		Group randomFPRFunctionGroup = new Group(container, SWT.NONE);
		randomFPRFunctionGroup.setText(messages.random_fpr_function);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(randomFPRFunctionGroup);
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(randomFPRFunctionGroup);

		randomFPRFunctionListViewer = new ListViewer(randomFPRFunctionGroup);
		// FILL plus grab on both axes lets the list take the group's spare space, and it never
		// goes below the minimum height.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, FPR_RANDOM_FUNCTION_LIST_MIN_Y).grab(true, true).applyTo(randomFPRFunctionListViewer.getList());
		randomFPRFunctionListViewer.setContentProvider(ArrayContentProvider.getInstance());
		randomFPRFunctionListViewer.setInput(functionsByName.get(RANDOM_FPR_MODULE));
	}

	private void createCompleteFPRFunctionGroup() {
		Group completeFPRFunctionGroup = new Group(container, SWT.NONE);
		completeFPRFunctionGroup.setText(messages.complete_fpr_function);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(completeFPRFunctionGroup);
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(completeFPRFunctionGroup);

		completeFPRFunctionListViewer = new ListViewer(completeFPRFunctionGroup);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, FPR_COMPLETE_FUNCTION_LIST_MIN_Y).grab(true, true).applyTo(completeFPRFunctionListViewer.getList());
		completeFPRFunctionListViewer.setContentProvider(ArrayContentProvider.getInstance());
		completeFPRFunctionListViewer.setInput(functionsByName.get(COMPLETE_FPR_MODULE));
	}

	private void createAggregateFPRFunctionGroup() {
		Group aggregateFPRFunctionGroup = new Group(container, SWT.NONE);
		aggregateFPRFunctionGroup.setText(messages.aggregate_fpr_function);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(aggregateFPRFunctionGroup);
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(aggregateFPRFunctionGroup);

		aggregateFPRFunctionListViewer = new ListViewer(aggregateFPRFunctionGroup);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, FPR_AGGREGATE_FUNCTION_LIST_MIN_Y).grab(true, true).applyTo(aggregateFPRFunctionListViewer.getList());
		aggregateFPRFunctionListViewer.setContentProvider(ArrayContentProvider.getInstance());
		aggregateFPRFunctionListViewer.setInput(functionsByName.get(AGGREGATE_FPR_MODULE));
	}

	/**
	 * Hooks the necessary listeners for the dialog to work properly
	 */
	private void hookListeners() {
		hookRandomFPRFunctionSelectionListener();
		hookCompleteFPRFunctionSelectionListener();
		hookAggregateFPRFunctionSelectionListener();
	}

	/**
	 * Hooks a listener for Random FPR selection
	 */
	private void hookRandomFPRFunctionSelectionListener() {
		randomFPRFunctionListViewer.addSelectionChangedListener(event -> {
			StructuredSelection selection = (StructuredSelection) event.getSelection();
			// An empty selection is stored as "", so clearing a list still counts as a change
			// against a non-empty stored value.
			String newRandomFPRFunction = !selection.isEmpty() ? (String)selection.getFirstElement() : "";

			getChanges().put("random.fpr.function", newRandomFPRFunction);
			analizeChanges();
			configureButtons();
		});
	}

	/**
	 * Analizes the current changes in order to identify whether a change actually corresponds to an unchange, 
	 * and proceeds to remove that change in case it corresponds
	 */
	private void analizeChanges() {
		// For example, with a stored value "A", picking "B" leaves {key: B} and enables Apply;
		// picking "A" again leaves {key: A}, which equals the stored value and is removed, so
		// Apply is disabled.
		Stream<Map.Entry<String, Object>> stream = getChanges().entrySet().stream();
		// Keys with no entry in currentValues are never pruned and always stay pending.
		stream = stream.filter(map -> getCurrentValues().containsKey(map.getKey()));
		stream = stream.filter(map -> areEquals(map.getValue(), getCurrentValues().get(map.getKey())));
		// Keys are collected first and removed afterwards, so the map is not changed while its
		// entries are being streamed.
		List<String> toRemove = stream.map(map -> map.getKey()).collect(Collectors.toList());
		toRemove.forEach(getChanges()::remove);
	}

	/**
	 * Checks whether two objects are equal
	 * 
	 * @param current
	 * the current object
	 * @param change
	 * the new object
	 * @return
	 * <code>true</code> if the objects are equal
	 * <code>false</code> otherwise
	 */
	private boolean areEquals(final Object current, final Object change) {
		// Null-tolerant equality: two nulls match, and one null against a non-null value does not.
		if (current == null && change == null) {
			return true;
		} else if (current != null && change != null) {
			return current.equals(change);
		} else {
			return false;
		}
	}

	/**
	 * Enables and disables the buttons depending on the context
	 * 
	 */
	private void configureButtons() {
		Button applyButton = getButton(BUTTON_APPLY);

		// Null until createButtonsForButtonBar has run, because listeners can fire while the
		// dialog area is still being built.
		if (applyButton != null) {
			applyButton.setEnabled(thereAreChanges());
		}
	}

	/**
	 * Checks whether there are changes to perform
	 * 
	 * @return
	 * <code>true</code> if there are changes to perform
	 * <code>false</code> otherwise
	 */
	private boolean thereAreChanges() {
		return !getChanges().isEmpty();
	}

	/**
	 * Hooks a listener for Complete FPR selection
	 */
	private void hookCompleteFPRFunctionSelectionListener() {
		completeFPRFunctionListViewer.addSelectionChangedListener(event -> {
			StructuredSelection selection = (StructuredSelection) event.getSelection();
			String newCompleteFPRFunction = !selection.isEmpty() ? (String)selection.getFirstElement() : "";

			getChanges().put("complete.fpr.function", newCompleteFPRFunction);
			analizeChanges();
			configureButtons();
		});
	}

	/**
	 * Hooks a listener for Aggregate FPR selection
	 */
	private void hookAggregateFPRFunctionSelectionListener() {
		aggregateFPRFunctionListViewer.addSelectionChangedListener(event -> {
			StructuredSelection selection = (StructuredSelection) event.getSelection();
			String newAggregateFPRFunction = !selection.isEmpty() ? (String)selection.getFirstElement() : "";

			getChanges().put("aggregation.fpr.function", newAggregateFPRFunction);
			analizeChanges();
			configureButtons();
		});
	}

	/**
	 * Sets the current selection in the viewers
	 */
	private void setSelection() {
		// Selects each viewer's stored value. A value that is not in that viewer's list leaves it
		// without a selection, and the listener then records "" as a change.
		randomFPRFunctionListViewer.setSelection(
				new StructuredSelection(getCurrentValues().get("random.fpr.function")));
		completeFPRFunctionListViewer.setSelection(
				new StructuredSelection(getCurrentValues().get("complete.fpr.function")));
		aggregateFPRFunctionListViewer.setSelection(
				new StructuredSelection(getCurrentValues().get("aggregation.fpr.function")));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, BUTTON_OK, messages.button_ok, true);
		createButton(parent, BUTTON_CANCEL, messages.button_cancel, false);
		createButton(parent, BUTTON_RESTORE, messages.button_restore, false);
		createButton(parent, BUTTON_APPLY, messages.button_apply, false);

		// Runs once the Apply button exists, so it picks up any changes recorded while the dialog
		// area was built.
		configureButtons();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Every button, the custom IDs included, is routed here, and each ID goes to its own
		// handler.
		if (buttonId == BUTTON_OK) {
			okPressed();
		} else if (BUTTON_CANCEL == buttonId) {
			cancelPressed();
		} else if (BUTTON_RESTORE == buttonId) {
			restorePressed();
		} else if (BUTTON_APPLY == buttonId) {
			applyPressed();
		}
	}

	@Override
	protected void okPressed() {
		// Pending changes are written before the return code is set and the dialog closes.
		applyChanges();
		setReturnCode(OK);
		close();
	}

	/**
	 * Applies the current changes
	 */
	private void applyChanges() {
		// Each pending entry is written to the node, then the map is cleared, so Apply is disabled
		// until the user picks something new.
		getChanges().forEach(this::performChange);
		getChanges().clear();
		configureButtons();
	}

	/**
	 * Performs a change
	 * 
	 * @param key
	 * the key of the change
	 * @param change
	 * the change itself
	 */
	private void performChange(final String key, final Object change) {
		// Only these three keys are written; any other key is dropped without a write. Their
		// values are stored as Strings.
		if ("random.fpr.function".equals(key) || 
				"complete.fpr.function".equals(key) || 
				"aggregation.fpr.function".equals(key)) {
			changeStringPreference(key, (String)change);
		}
	}

	/**
	 * Changes a string preference
	 * 
	 * @param key
	 * the key of the preference
	 * @param value
	 * the new value of the preference
	 */
	private void changeStringPreference(final String key, final String value) {
		// put changes the node in memory and flush persists it. A flush failure is logged and not
		// rethrown, so the dialog keeps running.
		fprPreferences.put(key, value);

		try {
			fprPreferences.flush();
		} catch (BackingStoreException e) {
			logger.error(MessageFormat.format(messages.preferences_x_flush_fail, "brilato.fpr"));
		}
	}

	@Override
	protected void cancelPressed() {
		// Nothing has been written, so closing here discards every pending change.
		setReturnCode(CANCEL);
		close();
	}

	/**
	 * Handles the restore defaults action
	 */
	private void restorePressed() {
		restoreDefaults();
	}

	/**
	 * Restores the default values for preferences
	 */
	private void restoreDefaults() {
		try {
			// clear removes every key in the node, not only the three shown here; the node is then
			// flushed so the removal is persisted.
			fprPreferences.clear();
			fprPreferences.flush();
		} catch (BackingStoreException e) {
			logger.error(MessageFormat.format(messages.preferences_x_clear_fail, "brilato.fpr"));
		}

		// The viewers are reselected from currentValues, and the listeners then recompute changes
		// and the Apply button's state.
		setSelection();
	}

	/**
	 * Handles the apply action
	 */
	private void applyPressed() {
		// Unlike OK, the dialog stays open after the changes are written.
		applyChanges();
	}
}
