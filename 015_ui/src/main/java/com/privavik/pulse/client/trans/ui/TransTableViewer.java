/*
 * Adapts the JFace AbstractTableViewer to a TransTable widget. Each do* hook forwards to the
 * table, casting generic Items to TransTableItem, and the rows handed to JFace are
 * TransTableViewerRow wrappers. After the standard label update, doUpdateItem copies enablement
 * and strikethrough flags from optional providers onto each item. Table selection events arrive
 * through a listener added in hookControl; when multi-click awareness is on, they are re-fired as
 * ModifiedSelectionChangedEvent carrying the Ctrl and SWT.SELECTED details. Removing elements
 * first deselects their rows so that a post-selection change can be fired, and table open events
 * become viewer open events.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse.client.common.widgets.ui.internal.CustomHashtable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.AbstractTableViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IIndexableLazyContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

/**
 * Specialized table viewer for trans tables.
 * 
 */
public class TransTableViewer extends AbstractTableViewer {
    /**
     * A single row wrapper reused by getViewerRowFromItem; it is re-pointed at whichever item was
     * requested last.
     */
    private TransTableViewerRow cachedRow;
    protected TransTable table;
    /**
     * Optional; while null, doUpdateItem leaves the item enablement flags untouched.
     */
    private IEnablementProvider enablementProvider;
    private IStrikethroughProvider strikethroughProvider;

    /**
     * When true, handleSelect fires ModifiedSelectionChangedEvent for Ctrl-clicks and SWT.SELECTED
     * details instead of running a plain selection update.
     */
    private boolean multiClickAware = false;
    /**
     * Mirrors the listeners registered through this viewer alongside the superclass registry, so
     * getSelectionChangedListeners can expose them.
     */
    private List<ISelectionChangedListener> selectionChangedListeners = new ArrayList<ISelectionChangedListener>();
    
    /**
     * Creates a table viewer for the provided parent and default SINGLE style
     * 
     * @param automationID the automation ID to use, can be null
     * @param parent the parent composite
     */
    public TransTableViewer(String automationID, ITransBrandingProvider brandingProvider, ITransTableRenderer renderer, Composite parent) {
        this(automationID, brandingProvider, renderer, parent, SWT.SINGLE);
    }

    /**
     * Creates a table viewer for the provided parent and style
     * 
     * @param automationID the automation ID to use, can be null
     * @param parent the parent composite
     * @param style the bits
     */
    public TransTableViewer(String automationID, ITransBrandingProvider brandingProvider, ITransTableRenderer renderer, Composite parent, int style) {
        this(new TransTable(automationID, brandingProvider, parent, style));
        // The renderer can only be set here, after the delegated constructor has created the
        // table.
        table.setRenderer(renderer);
    }
    
    public TransTableViewer(TransTable table) {
        // The field must be assigned before hookControl, because the overridden hookControl adds
        // its selection listener to this.table.
        this.table = table;
        hookControl(table);
        
        // Open events from the table reach the viewer only through this listener.
        table.addOpenListener(new OpenListener());
    }

    @Override
    protected ColumnViewerEditor createViewerEditor() {
        return null;
    }

    @Override
    protected void doClear(int index) {
        table.clear(index);
    }

    @Override
    protected void doClearAll() {
        table.clearAll();
    }

    @Override
    protected void doDeselectAll() {
        // A disposed table is skipped so that deselecting never calls into a disposed widget.
        if (!table.isDisposed()) {
            table.deselectAll();
        }
    }

    @Override
    protected Widget doFindItem(Object element) {
        IContentProvider provider = getContentProvider();
        // With an indexable lazy provider, the row index comes straight from the provider instead
        // of a scan over items. A result of -1 means not found and yields null, with no fallback
        // to the default search.
        if (provider instanceof IIndexableLazyContentProvider) {
            IIndexableLazyContentProvider lazyProvider = (IIndexableLazyContentProvider) provider;
            int index = lazyProvider.findElement(element);
            if (index != -1) {
                return doGetItem(index);
            }
            // fail
            return null;
        }
        // else default search
        return super.doFindItem(element);
    }

    @Override
    protected Widget doGetColumn(int columnIndex) {
        return table.getColumn(columnIndex);
    }

    @Override
    protected int doGetColumnCount() {
        return table.getColumnCount();
    }

    @Override
    protected Item doGetItem(int index) {
        return table.getItem(index);
    }

    @Override
    protected int doGetItemCount() {
        return table.getItemCount();
    }

    @Override
    protected Item[] doGetItems() {
        return table.getItems();
    }

    @Override
    protected Item[] doGetSelection() {
        return table.getSelection();
    }

    @Override
    protected int[] doGetSelectionIndices() {
        return table.getSelectionIndices();
    }

    @Override
    protected int doIndexOf(Item item) {
        return table.indexOf((TransTableItem) item);
    }

    @Override
    protected void doRemove(int start, int end) {
        table.remove(start, end);
    }

    @Override
    protected void doRemove(int[] indices) {
        table.remove(indices);
    }

    @Override
    protected void doRemoveAll() {
        table.removeAll();
    }

    @Override
    protected void doResetItem(Item item) {
        TransTableItem trItem = (TransTableItem) item;
        // At least one column is reset, so a table with no columns still clears the text and image
        // of column 0.
        int columnCount = Math.max(1, table.getColumnCount());
        for (int i = 0; i < columnCount; i++) {
            trItem.setText(i, ""); //$NON-NLS-1$
            // Images are cleared only where one is set.
            if (trItem.getImage(i) != null) {
                trItem.setImage(i, null);
            }
        }
    }

    @Override
    protected void doSelect(int[] indices) {
        table.select(indices);
    }

    @Override
    protected void doSetItemCount(int count) {
        table.setItemCount(count);
    }

    @Override
    protected void doSetSelection(int[] ixs) {
        table.setSelection(ixs);
    }

    @Override
    protected void doSetSelection(Item[] items) {
        // Copies into a TransTableItem array because TransTable.setSelection takes that type;
        // System.arraycopy throws ArrayStoreException if any item is not a TransTableItem.
        Assert.isNotNull(items, "Items-Array can not be null"); //$NON-NLS-1$
        TransTableItem[] trItems = new TransTableItem[items.length];
        System.arraycopy(items, 0, trItems, 0, trItems.length);
        table.setSelection(trItems);
    }

    @Override
    protected void doShowItem(Item item) {
        table.showItem((TransTableItem) item);
    }

    @Override
    protected void doShowSelection() {
        table.showSelection();
    }

    @Override
    public Control getControl() {
        return this.table;
    }

    @Override
    protected Item getItemAt(Point point) {
        // get selection
        TransTableItem[] selection = table.getSelection();
        // With exactly one selected item, that item's cells are hit-tested column by column first,
        // so a point inside the selected row resolves to it. For example, with two columns and a
        // point inside column 1, the loop returns that item on its second pass. With any other
        // selection size, or no columns, the table's own lookup decides.
        if (selection.length == 1) {
            // do a custom search for a single element
            int columns = table.getColumnCount();
            int i = -1;
            while (++i < columns) {
                if (selection[0].getBounds(i).contains(point)) {
                    return selection[0];
                }
            }
        }

        return table.getItem(point);
    }

    public TransTable getTable() {
        return this.table;
    }

    @Override
    protected ViewerRow getViewerRowFromItem(Widget item) {
        // One row object is shared: each call re-targets it, so a row returned earlier now points
        // at the newest item and must not be kept across calls.
        if (this.cachedRow == null) {
            this.cachedRow = new TransTableViewerRow((TransTableItem) item);
        } else {
            this.cachedRow.setItem((TransTableItem) item);
        }

        return this.cachedRow;
    }

    @Override
    protected ViewerRow internalCreateNewRowPart(int style, int rowIndex) {
        TransTableItem transItem;

        // A non-negative index inserts the new item at that position; a negative one appends it.
        if (rowIndex >= 0) {
            transItem = new TransTableItem(this.table, style, rowIndex);
        } else {
            transItem = new TransTableItem(this.table, style);
        }

        return getViewerRowFromItem(transItem);
    }

    public void refresh(boolean updateLabels, boolean keepSelection) {
        // Refreshes starting from the viewer's root element.
        refresh(getRoot(), updateLabels, keepSelection);
    }

    public void refresh(final Object element, final boolean updateLabels) {
        if (table.isDisposed())
            return;

        // This overload always preserves the selection and does not check for a busy viewer or
        // cancel editing.
        preservingSelection(new Runnable() {
            @Override
            public void run() {
                internalRefresh(element, updateLabels);
            }
        });
    }

    public void refresh(final Object element, final boolean updateLabels, boolean keepSelection) {
        // Returns without refreshing while the viewer reports itself busy.
        if (checkBusy())
            return;

        // cancel editing if the element is refreshed
        if (isCellEditorActive()) {
            cancelEditing();
        }

        // Without keepSelection the refresh runs directly, so the previous selection is not
        // restored afterwards.
        if (!keepSelection) {
            internalRefresh(element, updateLabels);
            return;
        }

        preservingSelection(new Runnable() {
            @Override
            public void run() {
                internalRefresh(element, updateLabels);
            }
        });
    }

    @Override
    public void remove(Object[] elements) {
        assertElementsNotNull(elements);
        if (checkBusy())
            return;

        // If there are no elements to remove, then we're done
        if (elements.length == 0)
            return;

        boolean updateSelection = false;
        Object single = null;
        CustomHashtable rejects = null;
        // Several elements are put into a hashtable that looks them up through the viewer's
        // comparer. A single element is instead compared with the viewer's equals.
        if (elements.length != 1) {
            rejects = new CustomHashtable(getComparer());

            for (int i = 0; i < elements.length; i++) {
                Object element = elements[i];
                rejects.put(element, element);
            }
        } else {
            single = elements[0];
        }

        // Selected rows whose data is about to be removed are deselected here, before
        // super.remove, so the change can be detected and reported. Example: removing B while rows
        // 0 and 2 are selected and row 2 holds B deselects row 2 and sets updateSelection.
        int[] selection = doGetSelectionIndices();

        for (int i = 0; i < selection.length; i++) {
            int pos = selection[i];

            Item widget = doGetItem(pos);
            Object data = widget.getData();
            // Rows without data never match.
            if (data != null && (rejects != null && rejects.containsKey(data) || equals(single, data))) {
                table.deselect(pos);
                updateSelection = true;
            }
        }

        super.remove(elements);

        // fire selection changed
        if (updateSelection) {
            ISelection selectionFinal = getSelection();
            updateSelection(selectionFinal);
            SelectionChangedEvent event = new SelectionChangedEvent(this, selectionFinal);
            firePostSelectionChanged(event);
        }
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
        super.setSelection(selection, reveal);
    }

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
		// The standard label update runs first; if the item is disposed afterwards, nothing more
		// is set.
		super.doUpdateItem(item, element, fullMap);
		
		if (item.isDisposed())
			return;
		
		// Flags are set only on TransTableItem instances and only while the matching provider is
		// present, so clearing a provider leaves the last values on existing items.
		if (enablementProvider != null && item instanceof TransTableItem) {
			((TransTableItem) item).enabled = enablementProvider.isEnabled(element);
			((TransTableItem) item).allowDisabledSelect = enablementProvider.isAllowSelectDisabled();
		}
		if (strikethroughProvider != null && item instanceof TransTableItem) {
			((TransTableItem) item).strikethrough = strikethroughProvider.isStrikethrough(element);
		}
	}

    public void setEnablementProvider(IEnablementProvider enablementProvider) {
        this.enablementProvider = enablementProvider;
    }
    
    public IEnablementProvider getEnablementProvider() {
        return enablementProvider;
    }
    
    public void setStrikethroughProvider(IStrikethroughProvider provider) {
    	this.strikethroughProvider = provider;
    }
    
    public IStrikethroughProvider getStrikethroughProvider() {
    	return strikethroughProvider;
    }

	@Override
	protected void hookControl(Control control) {
		super.hookControl(control);
		// Every widgetSelected from the table is routed to handleSelect; default-selection events
		// are not handled here.
		table.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSelect(e);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}
	
    protected void handleSelect(SelectionEvent event) {
        // Events arriving after the control is disposed are ignored.
        Control control = getControl();
        if (control == null || control.isDisposed())
            return;

        // Ctrl is read from the event's state mask; isSelectedAgain is true when the event's
        // detail equals SWT.SELECTED.
        boolean isControl = (event.stateMask & SWT.CTRL) != 0;
	    boolean isSelectedAgain = (event.detail == SWT.SELECTED);
	    // With multiClickAware on, either flag bypasses updateSelection and fires straight to
	    // listeners with both flags attached. Otherwise the plain selection update runs.
	    if (multiClickAware && (isControl || isSelectedAgain)) {
    		ModifiedSelectionChangedEvent modEvent = new ModifiedSelectionChangedEvent(this,getSelection());
    		modEvent.setControl(isControl);
    		modEvent.setSelectedAgain(isSelectedAgain);
    		fireSelectionChanged(modEvent);
	    } else {
            updateSelection(getSelection());
        }
    }

	public void setMultiClickAware(boolean multiClickAware) {
		this.multiClickAware = multiClickAware;
	}

	public boolean isMultiClickAware() {
		return multiClickAware;
	}
	
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// The local list is an ArrayList, so a listener added twice appears twice there, and each
		// remove drops one occurrence.
		selectionChangedListeners.add(listener);
		super.addSelectionChangedListener(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
		super.removeSelectionChangedListener(listener);
	}
	
	public List<ISelectionChangedListener> getSelectionChangedListeners() {
		// Returns the live list, not a copy, so callers see later additions and removals.
		return selectionChangedListeners;
	}

	private class OpenListener implements ITransTableOpenListener {

		@Override
		public void open(TransTableItem item) {
			// The opened item is not used; the event carries the viewer's current selection.
			TransTableViewer.this.fireOpen(new OpenEvent(TransTableViewer.this, TransTableViewer.this.getSelection()));
		}
		
	}

	

}
