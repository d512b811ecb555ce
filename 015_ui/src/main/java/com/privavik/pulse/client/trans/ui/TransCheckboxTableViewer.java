/*
 * Adds checkbox behaviour to a TransTableViewer by keeping checked and grayed flags directly on
 * each TransTableItem, reached through findItem or by scanning getTable().getItems(). When a check
 * state provider is set, doUpdateItem pulls both flags from it on each item update, and
 * preservingSelection leaves them alone. Without a provider, preservingSelection saves the checked
 * and grayed elements before the update and reapplies them afterwards. Checkbox clicks arrive
 * through handleSelect, which selects the row and notifies the registered check state listeners.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse.client.common.widgets.ui.internal.CustomHashtable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

public class TransCheckboxTableViewer extends TransTableViewer implements
		ICheckable {

	/**
	 * Listeners notified by fireCheckStateChanged, which works on a snapshot array, so adding or
	 * removing a listener during a notification does not disturb the loop.
	 */
	private ListenerList checkStateListeners = new ListenerList();
	/**
	 * When non-null, this provider decides the check and gray flags: doUpdateItem queries it, and
	 * preservingSelection skips its own save and restore.
	 */
	private ICheckStateProvider checkStateProvider;

	public TransCheckboxTableViewer(String name,
			ITransBrandingProvider brandingProvider,
			ITransTableRenderer renderer, Composite parent) {
		// SWT.CHECK is always added to the style so the table shows checkboxes; the second
		// constructor ORs it into the caller's style.
		super(name, brandingProvider, renderer, parent, SWT.CHECK);
		// Access control is applied only when the parent is a TransCanvas; other parents get none.
		if (parent instanceof TransCanvas) {
			((TransCanvas) parent).applyAccessControlToChild(getControl());
		}
	}

	public TransCheckboxTableViewer(String name,
			ITransBrandingProvider brandingProvider,
			ITransTableRenderer renderer, Composite parent, int style) {
		super(name, brandingProvider, renderer, parent, style | SWT.CHECK);
		if (parent instanceof TransCanvas) {
			((TransCanvas) parent).applyAccessControlToChild(getControl());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ICheckable#addCheckStateListener(org.eclipse
	 * .jface.viewers.ICheckStateListener)
	 */
	public void addCheckStateListener(ICheckStateListener listener) {
		checkStateListeners.add(listener);
	}

	/**
	 * Sets the check state provider for this viewer. The provider determines
	 * whether an element is checked or not. You may consider using a content
	 * provider that implements {@link ICheckStateProvider}.
	 * 
	 * @param provider
	 *            the provider
	 */
	public void setCheckStateProvider(ICheckStateProvider provider) {
		checkStateProvider = provider;
		// The viewer is refreshed so that the new provider's states are shown at once.
		refresh();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.privavik.pulse.client.trans.ui.TransTableViewer#doUpdateItem(org.eclipse
	 * .swt.widgets.Widget, java.lang.Object, boolean)
	 */
	protected void doUpdateItem(Widget widget, Object element, boolean fullMap) {
		// The base update runs first, so the item's content is set before its check state is
		// applied.
		super.doUpdateItem(widget, element, fullMap);
		// Send the query for the check state only if there is a check state
		// provider.
		if (!widget.isDisposed() && checkStateProvider != null) {
			// The disposed check keeps the provider from being queried for a widget that is no
			// longer usable; setChecked and setGrayed then look the element up again through
			// findItem.
			setChecked(element, checkStateProvider.isChecked(element));
			setGrayed(element, checkStateProvider.isGrayed(element));
		}
	}

	/**
	 * Notifies any check state listeners that a check state changed has
	 * occurred.
	 * 
	 * @param event
	 *            event object describing the change
	 * @see ICheckStateListener#checkStateChanged
	 */
	protected void fireCheckStateChanged(final CheckStateChangedEvent event) {
		Object[] array = checkStateListeners.getListeners();
		for (int i = 0; i < array.length; i++) {
			final ICheckStateListener l = (ICheckStateListener) array[i];
			// SafeRunnable handles an exception thrown by one listener, so the remaining listeners
			// are still notified.
			SafeRunnable.run(new SafeRunnable() {
				public void run() {
					l.checkStateChanged(event);
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ICheckable#getChecked(java.lang.Object)
	 */
	public boolean getChecked(Object element) {
		// The method returns false both when the element is unchecked and when it has no item in
		// the table.
		Widget w = findItem(element);
		if (w instanceof TransTableItem) {
			TransTableItem item = (TransTableItem) w;
			return item.checked;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ICheckable#getCheckedElements()
	 */
	public Object[] getCheckedElements() {
		// Every item is scanned, so the result follows table order; a checked item with null data
		// adds a null entry.
		TransTableItem[] allItems = getTable().getItems();
		ArrayList v = new ArrayList(allItems.length);
		for (int i = 0; i < allItems.length; i++) {
			TransTableItem item = allItems[i];
			if (item.checked) {
				v.add(item.getData());
			}
		}
		return v.toArray();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CheckboxTreeViewer#getGrayed(java.lang.Object)
	 */
	public boolean getGrayed(Object element) {
		Widget w = findItem(element);
		if (w instanceof TransTableItem) {
			TransTableItem item = (TransTableItem) w;
			return item.grayed;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CheckboxTreeViewer#getGrayedElements()
	 */
	public Object[] getGrayedElements() {
		// The method scans items in the same way as getCheckedElements, but tests the grayed flag.
		TransTableItem[] allItems = getTable().getItems();
		List v = new ArrayList(allItems.length);
		for (int i = 0; i < allItems.length; i++) {
			TransTableItem item = allItems[i];
			if (item.grayed) {
				v.add(item.getData());
			}
		}
		return v.toArray();
	}

	/* (non-Javadoc)
	 * @see com.privavik.pulse.client.trans.ui.TransTableViewer#handleSelect(org.eclipse.swt.events.SelectionEvent)
	 */
	public void handleSelect(SelectionEvent event) {
		// Only checkbox clicks are handled here; other selection events go to the base handling.
		if (event.detail == SWT.CHECK) {
			TransTableItem item = (TransTableItem) event.item;
			Object element = item.getData();
			// A checkbox click on an item without a data element is ignored. The selection is set
			// before the listeners are fired, so a listener sees the clicked row selected.
			if (element != null) {
				setSelection(new StructuredSelection(element));
				fireCheckStateChanged(new CheckStateChangedEvent(this, element, 
						item.checked));
			}
		} else {
			super.handleSelect(event);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.privavik.pulse.client.trans.ui.TransTableViewer#preservingSelection
	 * (java.lang.Runnable)
	 */
	protected void preservingSelection(Runnable updateCode) {
		// With a provider, the flags are restored from it during the update, so no mapping is
		// needed.
		if (checkStateProvider != null) {
			// Do not map checks and grays as we have a provider
			super.preservingSelection(updateCode);
			return;
		}
		TransTableItem[] items = getTable().getItems();
		// Elements are keyed through the viewer's comparer, so an element equal to a saved one
		// under that comparer gets its flags back. For example, with 3 items each table starts
		// with capacity 7 (3 * 2 + 1).
		CustomHashtable checkedElements = new CustomHashtable(items.length * 2 + 1, getComparer());
		CustomHashtable grayedElements = new CustomHashtable(items.length * 2 + 1, getComparer());
		for (int i = 0; i < items.length; i++) {
			TransTableItem item = items[i];
			Object data = item.getData();
			if (data != null) {
				if (item.checked) {
					checkedElements.put(data, data);
				}
				if (item.grayed) {
					grayedElements.put(data, data);
				}
			}
		}
		super.preservingSelection(updateCode);
		// update the checked and grayed elements from the maps
		items = getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			TransTableItem item = items[i];
			Object data = item.getData();
			if (data != null) {
				// Each item that has data is overwritten: an element checked before stays checked,
				// and any other element, including a new one, becomes unchecked. Items with null
				// data keep their flags.
				item.checked = checkedElements.containsKey(data);
				item.grayed = grayedElements.containsKey(data);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ICheckable#removeCheckStateListener(org
	 * .eclipse.jface.viewers.ICheckStateListener)
	 */
	public void removeCheckStateListener(ICheckStateListener listener) {
		checkStateListeners.remove(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.CheckboxTableViewer#setAllChecked(boolean)
	 */
	public void setAllChecked(boolean state) {
		// Only flags that differ are flipped, and the table is redrawn once at the end, and only
		// if any flag changed.
		boolean changed = false;
		TransTableItem[] items = getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			TransTableItem item = items[i];
			if (item.checked != state) {
				item.checked = state;
				changed = true;
			}
		}
		if (changed) {
			table.redraw();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CheckboxTableViewer#setAllGrayed(boolean)
	 */
	public void setAllGrayed(boolean state) {
		boolean changed = false;
		TransTableItem[] items = getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			TransTableItem item = items[i];
			if (item.grayed != state) {
				changed = true;
				item.grayed = state;
			}
		}
		if (changed) {
			table.redraw();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ICheckable#setChecked(java.lang.Object,
	 * boolean)
	 */
	public boolean setChecked(Object element, boolean state) {
		// A null element fails the assertion. An element without an item returns false and changes
		// nothing. Unlike the bulk setters, this method redraws even when the state is unchanged.
		Assert.isNotNull(element);
		Widget w = findItem(element);
		if (w instanceof TransTableItem) {
			TransTableItem item = (TransTableItem) w;
			item.checked = state;
			table.redraw();
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.CheckboxTableViewer#setCheckedElements(java.
	 * lang.Object[])
	 */
	public void setCheckedElements(Object[] elements) {
		assertElementsNotNull(elements);
		// assertElementsNotNull runs first, so the hashtable never receives a null key.
		CustomHashtable checkedElements = new CustomHashtable(elements.length*2 + 1, getComparer());
		for (int i = 0; i < elements.length; i++) {
			checkedElements.put(elements[i], elements[i]);
		}
		// update all model based items
		TransTableItem[] items = getTable().getItems();
		boolean changed = false;
		for (int i = 0; i < items.length; i++) {
			TransTableItem item = items[i];
			Object data = item.getData();
			if (data != null) {
				// Items whose element is not in the array become unchecked. For example, passing
				// {a} when a and b are checked leaves only a checked and causes one redraw.
				boolean newState = checkedElements.containsKey(data);
				if (item.checked != newState) {
					item.checked = newState;
					changed = true;
				}
			}
		}
		if (changed) {
			table.redraw();
		}
	}

	/**
	 * Marks every item of the table as checked.
	 */
	public void checkAllElements() {
		// Unlike setAllChecked, this method sets the flags without requesting a redraw.
		TransTableItem[] allItems = getTable().getItems();
		for (int i = 0, n = allItems.length; i < n; ++i) {
			allItems[i].checked = true;
		}
	}

	/**
	 * Clears the checked state of every item of the table.
	 */
	public void uncheckAllElements() {
		// An empty array unchecks every item that has data and redraws if any item was checked;
		// items with null data keep their flag.
		setCheckedElements(new Object[0]);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CheckboxTreeViewer#setGrayed(java.lang.Object, boolean)
	 */
	public boolean setGrayed(Object element, boolean state) {
		// The method mirrors setChecked for the grayed flag: the assertion fails on null, a
		// missing item returns false, and the table is always redrawn on success.
		Assert.isNotNull(element);
		Widget w = findItem(element);
		if (w instanceof TransTableItem) {
			TransTableItem item = (TransTableItem) w;
			item.grayed = state;
			table.redraw();
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.CheckboxTreeViewer#setGrayedElements(java.lang.Object[])
	 */
	public void setGrayedElements(Object[] elements) {
		assertElementsNotNull(elements);
		CustomHashtable grayedElements = new CustomHashtable(elements.length*2 + 1, getComparer());
		for (int i = 0; i < elements.length; i++) {
			grayedElements.put(elements[i], elements[i]);
		}
		// update all model based items
		boolean changed = false;
		TransTableItem[] items = getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			TransTableItem item = items[i];
			Object data = item.getData();
			if (data != null) {
				// An item becomes grayed only if its element is listed; any other item with data
				// becomes ungrayed.
				boolean newState = grayedElements.containsKey(data);
				if (item.grayed != newState) {
					item.grayed = newState;
					changed = true;
				}
			}
		}
		if (changed) {
			table.redraw();
		}
	}
}
