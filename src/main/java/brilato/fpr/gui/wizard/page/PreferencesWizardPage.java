package brilato.fpr.gui.wizard.page;

import brilato.fpr.FPR;
import brilato.fpr.gui.contentprovider.FPRContentProvider;
import brilato.fpr.gui.icons.Icons;
import brilato.fpr.gui.l10n.Messages;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.SWTX;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Wizard page used to set the preferences of each expert over the alternatives.
 */
public class PreferencesWizardPage extends WizardPage {

	/**
	 * The GUI plug-in id.
	 */
	public static final String PLUGIN_ID = "brilato.fpr.gui";

	/**
	 * The width hint for the experts table.
	 */
	private static final int EXPERTS_TABLE_WIDTH = 120;

	/**
	 * The decision-making grid cell size.
	 */
	private static final int CELL_SIZE = 41;

	/**
	 * The additional size for the X coordinate.
	 */
	private static final int X_ADDITIONAL_SIZE = 198;

	/**
	 * The additional size for the Y coordinate.
	 */
	private static final int Y_ADDITIONAL_SIZE = 280;

	/**
	 * The default font size.
	 */
	private static final int FONT_SIZE = 9;

	/**
	 * The cursor like Excel.
	 */
	private static final String EXCEL_CURSOR = "/icons/tableCursor.gif";

	/**
	 * The experts.
	 */
	private String[] experts = null;

	/**
	 * The alternatives.
	 */
	private String[] alternatives = null;

	/**
	 * The experts preferences.
	 */
	private Map<String, FPR> preferences = new HashMap<>();

	/**
	 * The wizard page container.
	 */
	private Composite container;

	/**
	 * The experts table.
	 */
	private Table expertsTable;

	/**
	 * The experts id column.
	 */
	private TableColumn tableColumnID;

	/**
	 * The experts name column.
	 */
	private TableColumn tableColumnName;

	/**
	 * The composite used to display the decision-making grid and the generate
	 * button.
	 */
	private Composite consensusTableComposite;

	/**
	 * The decision-making grid.
	 */
	private KTable consensusTable;

	/**
	 * The decision-making grid content provider.
	 */
	private FPRContentProvider consensusTableProvider;

	/**
	 * The generate button.
	 */
	private Button generateButton;

	/**
	 * Flag showing if the displayed page must be initiated again.
	 */
	private boolean mustRedraw = true;

	/**
	 * The context used to create the KTable content provider.
	 */
	private IEclipseContext contentProviderContext;
	
	@Inject
	private Display display;

	@Inject
	private IEclipseContext context;

	@Inject
	@Translation
	private Messages messages;
	
	@Inject
	@Translation
	private Icons icons;

	/**
	 * Constructs a new preferences wizard page.
	 */
	@Inject
	public PreferencesWizardPage() {
		// The page is given an empty name.
		super("");
	}
	
	/**
	 * Injected messages are available only after construction, so the title and description are
	 * set here.
	 */
	@PostConstruct
	public void configWizardPage() {
		setTitle(messages.preferences_wizard_page_title);
		setDescription(messages.preferences_wizard_page_description);

	}

	/**
	 * Sets the alternatives used for decision-making.
	 * @param alternatives the alternatives to set.
	 */
	public void setAlternatives(String[] alternatives) {
		this.alternatives = alternatives;
	}

	/**
	 * Sets the experts analysis scope.
	 * @param experts the experts to set.
	 */
	public void setExperts(String[] experts) {
		this.experts = experts;
	}

	@Override
	public void createControl(Composite parent) {
		// The container must exist first, because the tables and the button are created inside it.
		createWizardPageContainer(parent);
		createExpertsTable();
		createConsensusTable();
		createPaintListenerForWizardPageContainer();
		setControl(container);
		// The page stays incomplete until the first paint has filled in the preferences.
		setPageComplete(false);
	}

	/**
	 * Creates the wizard page container.
	 */
	private void createWizardPageContainer(Composite parent) {
		container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
	}
	
	/**
	 * Creates the experts table.
	 */
	private void createExpertsTable() {
		expertsTable = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
		expertsTable.setLinesVisible(true);
		expertsTable.setHeaderVisible(true);
		expertsTable.setFont(SWTResourceManager.getFont(messages.font, FONT_SIZE, SWT.NULL));

		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd.widthHint = EXPERTS_TABLE_WIDTH;
		expertsTable.setLayoutData(gd);

		tableColumnID = new TableColumn(expertsTable, SWT.NONE);
		tableColumnID.setText(messages.id);

		tableColumnName = new TableColumn(expertsTable, SWT.NONE);
		tableColumnName.setText(messages.name);

		createSelectionListenerForExpertsTable();
	}

	/**
	 * Creates the selection listener for the experts table.
	 */
	private void createSelectionListenerForExpertsTable() {
		SelectionAdapter listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selection = ((Table) e.getSource()).getSelectionIndex();
				// The table rows follow the order of experts, so the selection index also indexes
				// that array.
				updateConsensusTable(preferences.get(experts[selection]));
			}
		};

		expertsTable.addSelectionListener(listener);
	}

	/**
	 * Creates the paint listener for the wizard page container.
	 */
	private void createPaintListenerForWizardPageContainer() {
		PaintListener listener = new PaintListener() {
			public void paintControl(PaintEvent e) {
				// Data setup is deferred to painting, when the shell has a size and the experts
				// and alternatives have been set.
				if (isValidShell()) {
					if (mustRedraw) {
						// The flag is cleared before the work so that paints caused by the layout
						// below do not repeat it.
						mustRedraw = false;
						initializePreferences();
						setExpertsAsTableValues();

						expertsTable.select(0);
						// This requires at least one expert, because the first one is selected and
						// shown.
						updateConsensusTable(preferences.get(experts[0]));

						container.layout();
						setPageComplete(true);
					}
					// This runs on every paint so the shell keeps fitting the grid.
					setSize();
				}
			}
		};

		container.addPaintListener(listener);
	}

	/**
	 * Returns true if the container current shell is valid, false otherwise.
	 */
	private boolean isValidShell() {
		if (getSize() != null)
			return true;
		return false;
	}

	/**
	 * Returns the current shell size.
	 */
	private Point getSize() {
		return getShell().getSize();
	}

	/**
	 * Initializes the preferences.
	 */
	private void initializePreferences() {
		// Every expert gets a fresh FPR sized to the alternatives, which discards earlier edits;
		// duplicate expert names share one entry.
		preferences.clear();
		for (int i = 0; i < experts.length; i++) {
			preferences.put(experts[i], new FPR(alternatives.length));
			preferences.get(experts[i]).initialize();
		}
	}

	/**
	 * Sets the experts label as table values.
	 */
	private void setExpertsAsTableValues() {
		expertsTable.removeAll();
		for (int i = 0; i < experts.length; i++) {
			TableItem item = new TableItem(expertsTable, SWT.NONE);
			// The ID column is 1-based.
			String[] value = { Integer.toString(i + 1), experts[i] };
			item.setText(value);
		}
		// Columns are packed after the items are added so that their widths fit the text.
		tableColumnID.pack();
		tableColumnName.pack();
	}

	/**
	 * Sets the shell size to fit the contents.
	 */
	private void setSize() {
		Point currentSize = getSize();
		int x = computeSize(X_ADDITIONAL_SIZE, currentSize.x);
		int y = computeSize(Y_ADDITIONAL_SIZE, currentSize.y);

		// An already fitting shell is only laid out again; otherwise it is resized.
		if (currentSize.x == x && currentSize.y == y) {
			container.layout();
		} else {
			getShell().setSize(x, y);
		}
	}

	/**
	 * Returns the computed shell size.
	 * @param additionalSize the additional size.
	 * @param minimum the minimum size.
	 */
	private int computeSize(int additionalSize, int minimum) {
		// The + 1 counts the header row or column, so 4 alternatives give 198 + 5 * 41 = 403 wide
		// and 485 high. The shell never shrinks below its current size.
		int result = additionalSize + (alternatives.length + 1) * CELL_SIZE;
		if (result < minimum) {
			result = minimum;
		}
		return result;
	}

	/**
	 * Creates the preferences table.
	 */
	private void createConsensusTable() {
		createConsensusTableComposite();
		createConsensusKTable();
		createConsensusPreferencesGenerateButton();
	}

	/**
	 * Creates the consensus table composite.
	 */
	private void createConsensusTableComposite() {
		consensusTableComposite = new Composite(container, SWT.NONE);
		consensusTableComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		// Two columns: the grid on the left and the generate button on the right.
		consensusTableComposite.setLayout(new GridLayout(2, false));
	}

	/**
	 * Creates the consensus K table.
	 */
	private void createConsensusKTable() {
		consensusTable = new KTable(consensusTableComposite, 1074003968);
		consensusTable.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		setConsensusTableCursor();
		disableConsensusTableTraverse();
	}

	/**
	 * Sets the consensus table cursor.
	 */
	private void setConsensusTableCursor() {
		Image excelCursor = SWTX.loadImageResource(display, EXCEL_CURSOR);
		Rectangle cursorBounds = excelCursor.getBounds();
		Point cursorSize = new Point(cursorBounds.width / 2, cursorBounds.height / 2);
		Cursor cursor = new Cursor(display, excelCursor.getImageData(), 0, 0);
		// The image is only needed to build the cursor, and the cursor lives as long as the grid.
		excelCursor.dispose();
		consensusTable.setDefaultCursor(cursor, cursorSize);
		DisposeListener listener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cursor.dispose();
			}
		};
		consensusTable.addDisposeListener(listener);
	}

	/**
	 * Disables the return key traversal for the consensus table.
	 */
	private void disableConsensusTableTraverse() {
		TraverseListener listener = new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Cancelling Return traversal keeps the key in the table, so it goes to the cell
				// editor instead of the dialog's default button.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
				}
			}
		};
		consensusTable.addTraverseListener(listener);
	}

	/**
	 * Creates the consensus preferences generate button.
	 */
	private void createConsensusPreferencesGenerateButton() {
		generateButton = new Button(consensusTableComposite, SWT.NONE);
		generateButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		generateButton.setToolTipText(messages.Generate);
		generateButton.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.dice));
		createGenerateButtonListener();
	}

	/**
	 * Creates the listener for the generate button.
	 */
	private void createGenerateButtonListener() {
		SelectionAdapter listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int selection = expertsTable.getSelectionIndex();
				// The selected expert's FPR is replaced in the map, so getPreferences returns the
				// random one.
				preferences.put(experts[selection], FPR.randomFPR(alternatives.length));
				updateConsensusTable(preferences.get(experts[selection]));
			}
		};

		generateButton.addSelectionListener(listener);
	}

	/**
	 * Updates the consensus table.
	 * @param fpr the FPR to display.
	 */
	private void updateConsensusTable(FPR fpr) {
		// The + 1 makes room for the header row and column.
		consensusTable.setNumRowsVisibleInPreferredSize(alternatives.length + 1);
		consensusTable.setNumColsVisibleInPreferredSize(alternatives.length + 1);
		// A new provider is built on every update because its FPR and alternatives are fixed by
		// injection when it is created.
		generateContentProvider(fpr);
		consensusTable.setModel(consensusTableProvider);
		consensusTable.pack();
	}

	/**
	 * Generates the content provider associated to the given FPR.
	 * @param fpr the FPR to use.
	 */
	private void generateContentProvider(FPR fpr) {
		if (contentProviderContext != null) {
			// The previous child context is disposed before it is replaced.
			contentProviderContext.dispose();
		}
		contentProviderContext = context.createChild();
		// These values are injected by type into the provider's fields.
		contentProviderContext.set(String[].class, alternatives);
		contentProviderContext.set(FPR.class, fpr);
		contentProviderContext.set(KTable.class, consensusTable);
		consensusTableProvider = ContextInjectionFactory.make(FPRContentProvider.class, contentProviderContext);
	}

	/**
	 * Restarts the preference page build process.
	 */
	public void restart() {
		setPageComplete(false);
		// The next paint rebuilds every preference, which discards the current values.
		mustRedraw = true;
	}

	/**
	 * Returns the experts preferences.
	 * @return the experts preferences.
	 */
	public Map<String, FPR> getPreferences() {
		// This is the page's own map, which later generate actions and restarts change.
		return preferences;
	}

}
