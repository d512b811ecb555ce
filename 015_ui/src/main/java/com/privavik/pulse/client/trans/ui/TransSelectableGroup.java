/*
 * Holds the shared appearance for a set of selectable entries and tracks which entries are
 * selected, acting as a JFace selection provider. Appearance means branding, background and
 * overlay images, icon, title and subtitle positions, and a hand cursor. Entries register through
 * addSelectable. Each selection change updates the selected set, clears the flags of other entries
 * as the mode requires, then notifies every listener synchronously with a fresh selection. The
 * collection, add and remove selection methods work only in MULTI_SELECTION mode and throw
 * IllegalStateException otherwise.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;

public class TransSelectableGroup implements ISelectionProvider {

	public enum TransSelectableMode {
		SELECTION, BUTTON, MULTI_SELECTION
	};

	protected ITransBrandingProvider branding;
	protected Image backgroundNormal;
	protected Image backgroundHover;
	protected Image selectionOverlay;
	protected int[] iconLocation;
	protected int[] titleLocation;
	protected int[] subtitleLocation;

	/**
	 * This is null until the first selection change; getSelection treats null the same as empty.
	 */
	protected Set<TransSelectable> selection;

	protected Cursor hoverCursor;

	protected TransSelectableMode mode = TransSelectableMode.SELECTION;

	protected List<TransSelectable> selectables = new ArrayList<TransSelectable>();

	/**
	 * A synchronized wrapper, so each single add or remove is synchronized.
	 */
	protected List<ISelectionChangedListener> listeners = Collections
			.synchronizedList(new ArrayList<ISelectionChangedListener>());

	public TransSelectableGroup(ITransBrandingProvider branding,
			Image backgroundNormal, Image backgroundHover,
			Image selectionOverlay, int[] iconLocation, int[] titleLocation,
			int[] subtitleLocation) {
		this.branding = branding;
		this.backgroundNormal = backgroundNormal;
		this.backgroundHover = backgroundHover;
		this.selectionOverlay = selectionOverlay;
		this.iconLocation = iconLocation;
		this.titleLocation = titleLocation;
		this.subtitleLocation = subtitleLocation;

		// hoverCursor has no initializer, so this branch runs on every construction. The cursor is
		// created on backgroundNormal's device, so that image must not be null.
		if (hoverCursor == null) {
			hoverCursor = new Cursor(backgroundNormal.getDevice(), SWT.CURSOR_HAND);
		}
	}

	public ITransBrandingProvider getBranding() {
		return branding;
	}

	public Image getBackgroundNormal() {
		return backgroundNormal;
	}

	public Image getBackgroundHover() {
		return backgroundHover;
	}

	public Image getSelectionOverlay() {
		return selectionOverlay;
	}

	public int[] getIconLocation() {
		return iconLocation;
	}

	public int[] getTitleLocation() {
		return titleLocation;
	}

	public int[] getSubtitleLocation() {
		return subtitleLocation;
	}

	/**
	 * Returns an empty selection for a null or empty set. MULTI_SELECTION returns every member in
	 * hash-set order; other modes return only the first element the iterator yields.
	 */
	public IStructuredSelection getSelection() {
		if (selection == null) {
			return new StructuredSelection();
		} else {
			if (selection.isEmpty()) {
				return new StructuredSelection();
			} else {
				if (mode == TransSelectableMode.MULTI_SELECTION) {
					return new StructuredSelection(selection.toArray());
				} else {
					return new StructuredSelection(selection.iterator().next());
				}
			}
		}
	}

	/**
	 * Replaces the set with this single entry but does not set this entry's own selected flag. In
	 * SELECTION mode every other registered entry that reports selected is switched off; in other
	 * modes their flags are left alone.
	 */
	public void setSelection(TransSelectable selectable) {
		// TODO: this would not work for multi selection
		selection = new HashSet<TransSelectable>(Collections
				.singleton(selectable));
		if (mode == TransSelectableMode.SELECTION) {
			for (TransSelectable otherSelectable : selectables) {
				if (otherSelectable != selectable) {
					if (otherSelectable.getSelected()) {
						otherSelectable.setSelected(false);
					}
				}
			}
		}

		fireSelectionEvent();
	}

	public void setSelection(Collection<TransSelectable> collection) {
		if (mode != TransSelectableMode.MULTI_SELECTION)
			throw new IllegalStateException(
					"This is only usable when the mode is TransSelectableMode.MULTI_SELECTION");

		// Entries outside the new collection are switched off first. For example, with A and B
		// selected and the collection {B, C}, A is cleared, then B and C are set.
		for (TransSelectable otherSelectable : selectables) {
			if (!collection.contains(otherSelectable) && otherSelectable.getSelected()) {
				otherSelectable.setSelected(false);
			}
		}

		selection = new HashSet<TransSelectable>();
		selection.addAll(collection);
		for (TransSelectable item : collection) {
			item.setSelected(true);
		}

		fireSelectionEvent();
	}

	/**
	 * Changes only the set and fires an event; the entry's own selected flag is left as it is.
	 */
	void addToSelection(TransSelectable transSelectable) {
		if (mode != TransSelectableMode.MULTI_SELECTION)
			throw new IllegalStateException(
					"This is only usable when the mode is TransSelectableMode.MULTI_SELECTION");

		if (selection == null) {
			selection = new HashSet<TransSelectable>();
		}
		selection.add(transSelectable);

		fireSelectionEvent();
	}

	void removeFromSelection(TransSelectable transSelectable) {
		if (mode != TransSelectableMode.MULTI_SELECTION)
			throw new IllegalStateException(
					"This is only usable when the mode is TransSelectableMode.MULTI_SELECTION");

		if (selection == null) {
			selection = new HashSet<TransSelectable>();
		}
		selection.remove(transSelectable);

		fireSelectionEvent();
	}

	/**
	 * All listeners receive one shared event built once, in registration order, on the calling
	 * thread.
	 */
	private void fireSelectionEvent() {
		SelectionChangedEvent selectionEvent = new SelectionChangedEvent(this,
				getSelection());
		for (ISelectionChangedListener l : listeners) {
			l.selectionChanged(selectionEvent);
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Entries are not deduplicated; this list drives the clearing of other entries in the
	 * setSelection methods.
	 */
	void addSelectable(TransSelectable selectable) {
		selectables.add(selectable);
	}

	public List<TransSelectable> getSelectables() {
		return selectables;
	}

	public Cursor getHoverCursor() {
		return hoverCursor;
	}

	/**
	 * Selections passed as a JFace ISelection are ignored.
	 */
	public void setSelection(ISelection selection) {
	}

	/**
	 * Changing the mode does not alter the current selection or any entry flags.
	 */
	public void setMode(TransSelectableMode mode) {
		this.mode = mode;
	}

	public TransSelectableMode getMode() {
		return mode;
	}
}
