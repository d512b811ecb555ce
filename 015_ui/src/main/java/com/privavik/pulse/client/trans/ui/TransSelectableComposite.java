/*
 * Lays out up to six selectable entries in centered rows and can add a shared description label
 * under the last row. The constructor picks how many entries go in each row from the entry count.
 * Each createNextSelectable call then adds one entry, opening a nested grid composite when a row
 * starts and closing the row when it is full. When notes are enabled, hovering over an entry shows
 * its notes in the label. Leaving the entry shows the notes of the group's current selection, and
 * group selection events fill the label only while it is blank.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class TransSelectableComposite extends TransComposite implements
		ISelectionChangedListener {
	private TransSelectableGroup group;
	private int numberOfEntries;
	/**
	 * Number of entries in each row, top to bottom; the constructor derives it from the entry
	 * count.
	 */
	private int[] rowDistribution;
	/**
	 * Index of the most recently created entry, -1 before the first call.
	 */
	private int nextEntry = -1;

	private int rowIndex = 0;
	/**
	 * Column of the last entry placed in the current row; -1 means the next entry opens a new row.
	 */
	private int columnIndex = -1;
	/**
	 * Container for the row being filled; it is null between rows.
	 */
	private Composite nestedComposite;

	private boolean includeNotesLabel;
	private TransLabel optionDescription;
	private boolean flatTheme = true;

	public TransSelectableComposite(String baseAutomationID,
			TransSelectableGroup group, int numberOfEntries,
			boolean includeNotesLabel, Composite parent) {
		this(baseAutomationID, group, numberOfEntries, includeNotesLabel,
				parent, true);
	}

	public TransSelectableComposite(String baseAutomationID,
			TransSelectableGroup group, int numberOfEntries,
			boolean includeNotesLabel, Composite parent, boolean flatTheme) {
		super(baseAutomationID, group.getBranding(), parent, flatTheme);
		this.flatTheme = flatTheme;
		this.includeNotesLabel = includeNotesLabel;
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 8;
		setLayout(layout);

		this.group = group;
		// Registers for the group's selection events, which selectionChanged uses to fill the
		// description label.
		this.group.addSelectionChangedListener(this);
		this.numberOfEntries = numberOfEntries;

		// For example, 5 entries give {3, 2}: three in the first row and two in the second. Counts
		// above 6, and negative counts, fall to the default branch and throw.
		switch (numberOfEntries) {
		case 0:
			this.rowDistribution = new int[] {};
			break;
		case 1:
			this.rowDistribution = new int[] { 1 };
			break;
		case 2:
			this.rowDistribution = new int[] { 2 };
			break;
		case 3:
			this.rowDistribution = new int[] { 3 };
			break;
		case 4:
			this.rowDistribution = new int[] { 2, 2 };
			break;
		case 5:
			this.rowDistribution = new int[] { 3, 2 };
			break;
		case 6:
			this.rowDistribution = new int[] { 3, 3 };
			break;
		default:
			throw new IllegalArgumentException("Only up to 6 entries can be used");
		}
	}

	public TransSelectableGroup getGroup() {
		return group;
	}

	/**
	 * Each call advances the entry, column and row cursors, so calls must be made in display
	 * order. The label is only created if exactly numberOfEntries calls are made.
	 */
	public TransSelectable createNextSelectable(String baseAutomationID) {
		nextEntry++;
		if (nextEntry >= numberOfEntries)
			throw new IllegalArgumentException("Only ["+numberOfEntries+"] entries were requested");

		columnIndex++;
		// A new row gets its own composite with as many equal-width columns as that row holds,
		// centered in this one-column layout.
		if (columnIndex == 0) {
			nestedComposite = new TransComposite(getBaseAutomationID()
					+ ".composite", group.getBranding(), this, flatTheme);
			GridLayout layout = new GridLayout(rowDistribution[rowIndex], true);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.horizontalSpacing = 14;
			layout.verticalSpacing = 0;
			nestedComposite.setLayout(layout);
			nestedComposite.setLayoutData(new GridData(GridData.CENTER,
					GridData.CENTER, true, false));
		}
		TransSelectable newSelectable = new TransSelectable(getBaseAutomationID()+"."+baseAutomationID, group, nestedComposite, flatTheme);

		if ( getOverrideForeground() != null ) {
			newSelectable.setOverrideForeground(getOverrideForeground());
		}
		// The hover tracker is attached only when the label was requested, since it writes to that
		// label.
		if ( includeNotesLabel )
			newSelectable.addMouseTrackListener(new SelectableMouseTracker(newSelectable) );
		
		// Tracing {3, 2}: entries 0 to 2 fill row 0 (column 2 + 1 == 3), so the cursors reset and
		// the row index becomes 1. Entries 3 and 4 fill row 1, and because 4 + 1 == 5 the label is
		// added.
		if (columnIndex + 1 == rowDistribution[rowIndex]) {
			this.nestedComposite = null;
			this.columnIndex = -1;
			this.rowIndex++;
			
			// The label is created only after the final row closes, so it is placed below every
			// row.
			if ( nextEntry+1 == numberOfEntries && includeNotesLabel ) {
				optionDescription = new TransLabel(group.getBranding(), this, flatTheme );
				if ( getOverrideForeground() != null ) {
					optionDescription.setOverrideForeground(getOverrideForeground());
				}
				GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
				// The label is 65 pixels high on macOS and 50 pixels high elsewhere.
				layoutData.heightHint = "macosx".equals(Platform.getOS())?65:50;
				layoutData.widthHint = 100;
				layoutData.verticalIndent = 4;
				layoutData.verticalAlignment = SWT.BOTTOM;
				layoutData.horizontalAlignment = SWT.FILL;
				optionDescription.setLayoutData(layoutData);
				optionDescription.setAlignment(SWT.CENTER);
				// Four lines of spaces reserve the label's height, and selectionChanged's trim
				// check treats this text as blank.
				optionDescription.setText(" \n \n \n "); //$NON-NLS-1$
			}

		}

		return newSelectable;
	}

	/**
	 * Null or empty text becomes the blank placeholder so the label keeps its height; nothing
	 * happens before the label exists.
	 */
	protected void showDescription(String info) {
		if ( info == null || info.length() == 0 ) {
			info = " \n \n \n "; //$NON-NLS-1$
		}
		
		if ( optionDescription != null ) {
			optionDescription.setText(info);
		}
	}

	/**
	 * createNextSelectable reads rowDistribution[rowIndex] for each row it opens, so this must be
	 * set before that row opens. The remaining entries must sum to at least the number of entries
	 * still to create.
	 */
	public void setRowDistribution(int[] distribution) {
		this.rowDistribution = distribution;
	}
	
	/**
	 * Swaps the description between the hovered entry's notes and the group's current selection.
	 */
	private final class SelectableMouseTracker implements MouseTrackListener {
		private final TransSelectable newSelectable;

		private SelectableMouseTracker(TransSelectable newSelectable) {
			this.newSelectable = newSelectable;
		}

		public void mouseHover(MouseEvent event) {}

		public void mouseExit(MouseEvent event) {
			// The notes come from the first element the group reports as selected; if nothing is
			// selected, the blank placeholder is shown.
			TransSelectable selectable = (TransSelectable) group.getSelection()
					.getFirstElement();
			if (selectable != null) {
				showDescription(selectable.getNotes());
			} else {
				showDescription(null);
			}
		}

		public void mouseEnter(MouseEvent event) {
			showDescription(newSelectable.getNotes());
		}
	}

	public void selectionChanged(SelectionChangedEvent event) {
		// No label exists when notes are disabled or the last row is not yet closed.
		if ( optionDescription == null ) {
			// we only show the description in case we are listed as listener and we have a description field
			return;
		}
		
		if ( !event.getSelection().isEmpty() ) {
			// Selection notes are written only while the label is blank, so hover text already
			// showing is not replaced.
			if ( optionDescription.getText().trim().length() == 0 ) {
				// nothing shown in mouse over, fallback to showing the selection text
				Object selectable = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (selectable != null && selectable instanceof TransSelectable) {
					showDescription(((TransSelectable) selectable).getNotes());
				}
			}
		} else {
			// An empty selection sets truly empty text, not the spaced placeholder.
			optionDescription.setText(""); //$NON-NLS-1$
		}
		
	}
}
