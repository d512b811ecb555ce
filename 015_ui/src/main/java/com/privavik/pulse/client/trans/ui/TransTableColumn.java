/*
 * Defines a column of a TransTable that registers itself with the table on construction, either at
 * the end or at a given index, and stores its alignment and JFace ColumnLayoutData for whoever
 * lays the table out.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.widgets.Item;

public class TransTableColumn extends Item {

    private int alignment;
    private ColumnLayoutData layoutData;

    public TransTableColumn(TransTable parent, int style) {
        super(parent, style);
        // Appends by passing the current column count as the insertion index.
        parent.createItem(this, parent.getColumnCount());
    }

    public TransTableColumn(TransTable parent, int style, int index) {
        super(parent, style);
        parent.createItem(this, index);
    }

    /**
     * Left empty so that subclassing outside the SWT package is allowed; SWT's default check
     * rejects it.
     */
    protected void checkSubclass() {
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setLayoutData(ColumnLayoutData layoutData) {
        this.layoutData = layoutData;
    }

    public ColumnLayoutData getLayoutData() {
        return this.layoutData;
    }
}
