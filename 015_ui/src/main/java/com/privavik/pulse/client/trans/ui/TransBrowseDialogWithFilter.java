/*
 * Shows a set of elements in a one-column table, narrows the rows as the user types into a search
 * field, and returns the element the user picks. Subclasses supply getTextLabel, which drives the
 * cell text, the sort order and, through the default getId, the filter match. JFace builds the
 * dialog area before the button bar, so createDialogArea makes the viewer and
 * createButtonsForButtonBar can then set its input. OK stays disabled until a row is selected. OK,
 * or opening a row, copies the first selected element into selected, which getSelectedObject
 * returns afterwards; any other button sets it to null.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings({"unchecked","rawtypes"})
public abstract class TransBrowseDialogWithFilter<T> extends TransDialog {
	private TransButton okButton;

	// Stays null unless OK is pressed with a non-empty selection.
	private T selected = null;

	private Set<T> elementsToSelect;

	private TransSearchText filterText;

	public class BrowseTableVisualization extends TraditionalTransTableVisualization<T, BrowseColumn> {

		public BrowseTableVisualization(String automationIDBase,
				ITransBrandingProvider branding) {
			super(automationIDBase, branding, BrowseColumn.class);
		}

		protected String getText(T object, BrowseColumn column) {
			return getTextLabel(object);
		}

		/**
		 * Nulls sort first; other elements are ordered by case-sensitive String.compareTo on their
		 * labels, so "Zeta" comes before "alpha", and getTextLabel must not return null for a
		 * non-null element.
		 */
		protected int compare(T o1, T o2) {
			if (o1 == null) {
				return o2 == null ? 0 : -1;
			}
			if (o2 == null)
				return 1;

			return getTextLabel(o1).compareTo(getTextLabel(o2));
		}

		protected ColumnLayoutData getColumnLayoutData(BrowseColumn column,
				TransTableViewer viewer) {
			// The single column has weight 100, so it takes the whole table width.
			return new ColumnWeightData(100);
		}

		protected String getColumnHeader(BrowseColumn column) {
			return columnHeader;
		}

		protected int getStyleBits() {
			return super.getStyleBits() | SWT.BORDER;
		}
	}

	private TransTableViewer viewer;

	private String title;

	private String message;

	private String automationBase;

	private String columnHeader;

	public abstract String getTextLabel(T object);

	// Defaults to the display label; override to filter on a different string than the one shown.
	public String getId(T object) {
		return getTextLabel(object);
	}

	public TransBrowseDialogWithFilter(ITransDialogBrandingProvider branding,
			Shell parentShell, String title, String message, String columnHeader,
			Set<T> elementsToSelect, String automationBase) {
		super(branding, parentShell);
		this.title = title;
		this.message = message;
		this.columnHeader = columnHeader;
		this.elementsToSelect = elementsToSelect;
		this.automationBase = automationBase;
	}

	private enum BrowseColumn {
		ID
	};

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	protected Control createDialogArea(Composite parent) {
		TransComposite composite = new TransComposite(automationBase + "composite", getBranding(),
				parent);
		GridLayout layout = new GridLayout();
		toGroupLayout(layout);
		composite.setLayout(layout);

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// 300 dialog units are converted with the dialog font, so the width scales with the font
		// size.
		data.widthHint = convertHorizontalDLUsToPixels(300);
		composite.setLayoutData(data);

		TransLabel label = new TransLabel(getBranding(), composite);
		label.setText(message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		filterText = new TransSearchText(automationBase
				+ "filter", getBranding(), composite, "type to filter");
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Both listeners refresh the table: the modify listener catches text changes that do not
		// come from keys, such as a paste, and the key listener also refreshes on keys that leave
		// the text unchanged.
		filterText.addKeyListener(new FilterKeyListener());
		filterText.addModifyListener(new FilterModifyListener());

		viewer = new BrowseTableVisualization(automationBase + "viewer", getBranding()).createViewer(composite);
		GridData viewerData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewerData.heightHint = 220;
		viewer.getTable().setLayoutData(viewerData);

		viewer.setContentProvider(new ArrayContentProvider());
		viewer.addSelectionChangedListener(new TableSelectionChangedListener());
		// The filter rereads the search text on every refresh, so a refresh is what applies newly
		// typed text.
		viewer.addFilter(new BrowseViewerFilter());
		viewer.addOpenListener(new TableOpenListener());
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createTButton(parent, IDialogConstants.OK_ID, "OK", true);
		okButton.setEnabled(false);
		createTButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		// Setting the input raises no selection, so OK stays disabled until the user picks a row.
		viewer.setInput(elementsToSelect);
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			IStructuredSelection selection = (IStructuredSelection) viewer
					.getSelection();
			// An empty selection leaves selected at its previous value.
			if (!selection.isEmpty()) {
				selected = (T) selection.getFirstElement();
			}
		} else {
			selected = null;
		}
		// The default handling closes the dialog with the matching return code for OK and Cancel.
		super.buttonPressed(buttonId);
	}

	// Replaces the uniform margins with 10-pixel margins on each side and 10-pixel spacing, and
	// returns the same layout object so calls can be chained.
	public static GridLayout toGroupLayout(GridLayout layout) {
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		layout.marginTop = 10;
		layout.marginBottom = 10;
		layout.marginLeft = 10;
		layout.marginRight = 10;

		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		return layout;
	}

	public T getSelectedObject() {
		return selected;
	}

	private final class BrowseViewerFilter extends ViewerFilter {
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			String filter = filterText.getText();
			if (filter.length() == 0)
				return true;
			// Turns the text into a regex. '.' is literal, '*' and space are wildcards, and the
			// trailing ".*" makes it a prefix match. matches() anchors the whole id, so "com
			// *util" matches "com.x.util" but not "x.com.util". Other characters are literal.
			// Matching is case-sensitive.
			String[] parts = filter.split("[* ]", -1);
			StringBuilder idFilter = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				if (i > 0)
					idFilter.append(".*");
				idFilter.append(Pattern.quote(parts[i]));
			}
			idFilter.append(".*");
			// The pattern is rebuilt for each element on every refresh, and it is compared against
			// getId, not against the shown label.
			if (!getId((T) element).matches(idFilter.toString())) {
				return false;
			}
			return true;
		}
	}

	private final class FilterKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent arg0) {
			viewer.refresh();
		}
	}

	private final class FilterModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			viewer.refresh();
		}
	}

	private final class TableSelectionChangedListener implements
			ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			// OK is enabled exactly when the table selection is non-empty.
			boolean disabled = viewer.getSelection().isEmpty();
			okButton.setEnabled(!disabled);
		}
	}

	private final class TableOpenListener implements IOpenListener {
		public void open(OpenEvent event) {
			// Opening a row with nothing selected does nothing; otherwise it acts like pressing
			// OK, which stores the element and closes the dialog.
			if (viewer.getSelection().isEmpty())
				return;
			buttonPressed(IDialogConstants.OK_ID);
		}
	}
}
