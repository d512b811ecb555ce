package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.AbstractListViewer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * JFace list viewer backed by a TransCombo; each AbstractListViewer list operation is forwarded to
 * the combo.
 */
public class TransComboViewer extends AbstractListViewer
{
	private TransCombo combo;
	
	/**
	 * Creates a combo viewer on a newly created combo control under the given parent.
	 * The combo control is created using the SWT style bits.
	 *
	 * @param parent the parent control
	 */
	public TransComboViewer(String dropDownID, ITransBrandingProvider branding, Composite parent, int style)
	{
		this.combo = new TransCombo(dropDownID, branding, parent, style);
		// combo must be assigned first, because the overridden hookControl registers its listener
		// on that field.
		hookControl(combo);
	}

	public TransComboViewer(String dropDownID, ITransBrandingProvider branding, TransComposite parent)
	{
		this(dropDownID, branding, parent, 0);
	}

	/**
	 * @see org.eclipse.jface.viewers.AbstractListViewer#listAdd(java.lang.String,
	 *      int)
	 */
	protected void listAdd(String label, int index)
	{
		combo.add(label, index);
	}

	/**
	 * @see org.eclipse.jface.viewers.AbstractListViewer#listSetItem(int,
	 *      java.lang.String)
	 */
	protected void listSetItem(int index, String label)
	{
		combo.setItem(index, label);
	}

	/**
	 * @see org.eclipse.jface.viewers.AbstractListViewer#listGetSelectionIndices()
	 */
	protected int[] listGetSelectionIndices()
	{
		// The combo holds a single selection, so this always returns exactly one index.
		return new int[] { combo.getSelectionIndex() };
	}

	/**
	 * @see org.eclipse.jface.viewers.AbstractListViewer#listGetItemCount()
	 */
	protected int listGetItemCount()
	{
		return combo.getItemCount();
	}

	/**
	 * @see org.eclipse.jface.viewers.AbstractListViewer#listSetItems(java.lang.String[])
	 */
	protected void listSetItems(String[] labels)
	{
		combo.setItems(labels);
	}

	/**
	 * @see org.eclipse.jface.viewers.AbstractListViewer#listRemoveAll()
	 */
	protected void listRemoveAll()
	{
		combo.removeAll();
	}

	/**
	 * @see org.eclipse.jface.viewers.AbstractListViewer#listRemove(int)
	 */
	protected void listRemove(int index)
	{
		combo.remove(index);
	}

	/**
	 * @see org.eclipse.jface.viewers.AbstractListViewer#listSetSelection(int[])
	 */
	protected void listSetSelection(int[] ixs)
	{
		for (int index : ixs)
			combo.select(index);
	}

	/**
	 * @see org.eclipse.jface.viewers.AbstractListViewer#listShowSelection()
	 */
	protected void listShowSelection()
	{
		// do nothing 
	}

	/**
	 * @see org.eclipse.jface.viewers.ContentViewer#getControl()
	 */
	public Control getControl()
	{
		return combo;
	}

	/**
	 * Returns this viewer's list control.
	 * @return the list control
	 */
	public TransCombo getCombo()
	{
		return combo;
	}

	/**
	 * @see org.eclipse.jface.viewers.StructuredViewer#reveal(java.lang.Object)
	 */
	public void reveal(Object element)
	{
		// do nothing 
	}

	protected void listDeselectAll()
	{
		combo.deselectAll();
		combo.clearSelection();
	}

	protected void hookControl(Control control)
	{
		super.hookControl(control);
		// Only widgetSelected is forwarded; that is the only event the list fires.
		combo.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent event)
			{
				handleSelect(event);
			}

			public void widgetDefaultSelected(SelectionEvent event)
			{
				// ignore - only interested in widgetSelected
			}
		});
	}

	protected void handleSelect(SelectionEvent event)
	{
		Control control = getControl();
		// A selection event can still arrive after the control is disposed; it is ignored then.
		if (control == null || control.isDisposed())
		{
			return;
		}
		// Reads the current selection back from the combo and notifies the viewer's listeners.
		updateSelection(getSelection());
	}

}
