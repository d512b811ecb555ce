/*
 * Holds the mutable state of one TransTable that its items and rendering share: counts, arrays,
 * selection, hover and scroll shifts.
 */
package com.privavik.pulse.client.trans.ui;

public class TransTableContext {

    public final TransTable table;
    public int itemCount = 0;
    /**
     * -1 means nothing selected; hoveringIndex uses the same convention.
     */
    public int selectedIndex = -1;
    public int hoveringIndex = -1;
    public TransTableItem[] items;
    public TransTableColumn[] columns;
    public int columnCount;
    public int horizontalItemShift = 0;
    /**
     * TransTableItem.getVirtualBounds subtracts this value from stored y coordinates.
     */
    public int verticalItemShift = 0;
    public boolean checked = false;

    TransTableContext(TransTable table) {
        this.table = table;
    }

}
