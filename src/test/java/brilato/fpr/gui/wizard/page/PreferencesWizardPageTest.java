/*
 * Tests the wizard page where each expert's relation is entered, run inside the OSGi runtime
 * through InFramework. Setup injects the page, gives it two experts and three alternatives, and
 * opens it in a wizard dialog that does not block. It pumps paint events until the page reports
 * complete, then finds the expert table, the grid and the dice button by their positions in the
 * page's control tree. Cells are read straight from the grid's model and edited by sending mouse
 * and key events at cell centres. Row 0 and column 0 hold alternative labels, so relation value
 * (i, j) sits at column j+1, row i+1.
 */
package brilato.fpr.gui.wizard.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import brilato.fpr.FPR;
import brilato.fpr.gui.example.Example;
import brilato.fpr.gui.example.InFramework;

import de.kupzog.ktable.KTable;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InFramework.class)
public class PreferencesWizardPageTest {
	private Shell shell;
	private IEclipseContext context;
	private WizardDialog dialog;
	private PreferencesWizardPage page;
	private Table experts;
	private KTable grid;
	private Button dice;

	@Before
	public void openPage() {
		shell = new Shell(Display.getDefault());
		context = Example.createContext(shell);
		page = ContextInjectionFactory.make(PreferencesWizardPage.class, context);
		page.setExperts(new String[] { "Ann", "Bob" });
		page.setAlternatives(new String[] { "price", "quality", "service" });
		dialog = new WizardDialog(shell, new Wizard() {
			@Override
			public void addPages() {
				addPage(page);
			}

			@Override
			public boolean performFinish() {
				return true;
			}
		});
		dialog.setBlockOnOpen(false);
		dialog.open();
		paint();
		Composite container = (Composite) page.getControl();
		// These positions follow the page's layout: the table first, then a composite holding the
		// grid and the dice button; a layout change breaks these casts.
		experts = (Table) container.getChildren()[0];
		Composite gridComposite = (Composite) container.getChildren()[1];
		grid = (KTable) gridComposite.getChildren()[0];
		dice = (Button) gridComposite.getChildren()[1];
	}

	@After
	public void close() {
		shell.dispose();
		context.dispose();
	}

	/**
	 * Repaints the page until its paint listener has built it, for five seconds at most.
	 */
	private void paint() {
		// redraw only queues a paint, so update forces it and readAndDispatch drains pending
		// events. The five-second cap ends the loop for a page that never completes, leaving
		// isPageComplete false for the assertions.
		long end = System.currentTimeMillis() + 5000;
		while (!page.isPageComplete() && System.currentTimeMillis() < end) {
			page.getControl().redraw();
			page.getControl().update();
			while (Display.getCurrent().readAndDispatch()) {
			}
		}
	}

	private Object cell(int col, int row) {
		// Values come back as the model's objects: Strings for labels and the empty diagonal,
		// Doubles for relation cells.
		return grid.getModel().doGetContentAt(col, row);
	}

	private Event at(int col, int row) {
		Rectangle bounds = grid.getCellRect(col, row);
		Event event = new Event();
		// The point is the cell's centre, so it lies inside the rectangle the grid's hit test
		// checks with contains.
		event.x = bounds.x + bounds.width / 2;
		event.y = bounds.y + bounds.height / 2;
		return event;
	}

	private String tooltip(int col, int row) {
		// Moving over a cell sets the grid's tooltip to that cell's text, which the getter reads
		// back.
		grid.notifyListeners(SWT.MouseMove, at(col, row));
		return grid.getToolTipText();
	}

	/**
	 * Clicks the cell, types the text into its editor and presses Enter.
	 */
	private void type(int col, int row, String value) {
		grid.notifyListeners(SWT.MouseDown, at(col, row));
		// The editor is the Text the click just created as the grid's only child; a cell with no
		// editor leaves no child and this indexing throws.
		Text editor = (Text) grid.getChildren()[0];
		editor.setText(value);
		// Return runs the editor's traverse listener, which saves the text and disposes the
		// editor.
		editor.traverse(SWT.TRAVERSE_RETURN);
	}

	@Test
	public void firstPaintShowsExpertsAndIndifferentGrid() {
		assertTrue(page.isPageComplete());
		assertEquals("ID", experts.getColumn(0).getText());
		assertEquals("Name", experts.getColumn(1).getText());
		assertEquals("2", experts.getItem(1).getText(0));
		assertEquals("Bob", experts.getItem(1).getText(1));
		// The first expert is selected on first paint, so the grid shows Ann's relation.
		assertEquals(0, experts.getSelectionIndex());
		assertEquals("x1", cell(1, 0));
		assertEquals("x3", cell(0, 3));
		// The diagonal cell for x2 against x2 shows empty, not 0.5.
		assertEquals("", cell(2, 2));
		assertEquals(0.5, cell(3, 1));
		assertEquals(0.5, cell(1, 3));
		assertEquals("quality", tooltip(2, 0));
		// Inner tooltips name the pair as row label/column label, so column 2, row 1 gives x1/x2.
		assertEquals("x1/x2", tooltip(2, 1));
	}

	@Test
	public void selectingAnExpertShowsTheirPreferences() {
		// The relation is changed directly; only the Selection event below makes the grid show
		// Bob's, with 0.9 at (0, 2) and its mirror 1 - 0.9 = 0.1 at (2, 0).
		page.getPreferences().get("Bob").setValueSymmetrically(0, 2, 0.9);
		experts.setSelection(1);
		experts.notifyListeners(SWT.Selection, new Event());
		assertEquals(0.9, cell(3, 1));
		assertEquals(0.1, cell(1, 3));
	}

	@Test
	public void editingACellStoresTheValueAndItsMirror() {
		// Typing at column 2, row 1 sets (0, 1) = 0.8 and (1, 0) = 1 - 0.8 = 0.2, read back
		// rounded.
		type(2, 1, "0.8");
		FPR ann = page.getPreferences().get("Ann");
		assertEquals(0.8, ann.getValue(0, 1), 0);
		assertEquals(0.2, ann.getValue(1, 0), 0);
		assertEquals(0.2, cell(1, 2));
		// No children left means the editor closed.
		assertEquals(0, grid.getChildren().length);
		// Enter ended the edit without pressing the wizard's Finish button.
		assertNotNull(dialog.getShell());
	}

	@Test
	public void textOutOfRangeValuesAndReadOnlyCellsLeaveTheRelationUnchanged() {
		// Neither a non-number nor 1.5, beyond 0..1, moves (0, 2) from its 0.5.
		type(3, 1, "abc");
		type(3, 1, "1.5");
		assertEquals(0.5, page.getPreferences().get("Ann").getValue(0, 2), 0);
		// Clicks on the lower triangle at (2, 0), on the diagonal and on a header cell open no
		// editor.
		grid.notifyListeners(SWT.MouseDown, at(1, 3));
		grid.notifyListeners(SWT.MouseDown, at(2, 2));
		grid.notifyListeners(SWT.MouseDown, at(2, 0));
		assertEquals(0, grid.getChildren().length);
	}

	@Test
	public void diceReplacesTheSelectedExpertsRelation() {
		FPR before = page.getPreferences().get("Ann");
		dice.notifyListeners(SWT.Selection, new Event());
		FPR random = page.getPreferences().get("Ann");
		// Dice gives the selected expert a new FPR rather than refilling the old one, and the grid
		// shows it.
		assertNotSame(before, random);
		assertEquals(random.getValue(0, 2), cell(3, 1));
		assertEquals(1, random.getValue(0, 2) + random.getValue(2, 0), 1e-9);
	}

	@Test
	public void restartRebuildsFreshPreferencesOnTheNextPaint() {
		type(2, 1, "0.8");
		// restart marks the page incomplete; the next paint rebuilds the relations at 0.5,
		// dropping the 0.8 typed above.
		page.restart();
		assertFalse(page.isPageComplete());
		paint();
		assertTrue(page.isPageComplete());
		assertEquals(0.5, page.getPreferences().get("Ann").getValue(0, 1), 0);
	}
}
