/*
 * Wraps one TransTableItem as a JFace ViewerRow. It forwards cell text, images, fonts, colours and
 * bounds to the item and reaches table-wide data through the item's parent TransTable. The viewer
 * reuses one instance and re-targets it with setItem, while neighbor lookups and clone build fresh
 * rows. Visual and creation column indices are converted through the parent's column order array.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Specialized implementation of a ViewerRow for the use of TransTable.
 * 
 */
public class TransTableViewerRow extends ViewerRow {

    /**
     * Can be replaced via setItem, so every query reflects the most recently set item.
     */
    private TransTableItem item;

    /**
     * Package-private; rows are created by the viewer and by the neighbor lookups in this class.
     */
    TransTableViewerRow(TransTableItem item) {
        this.item = item;
    }

    @Override
    public Object clone() {
        // The copy refers to the same item but is unaffected by later setItem calls on this row.
        return new TransTableViewerRow(this.item);
    }

    @Override
    public Color getBackground(int columnIndex) {
        return this.item.getBackground(columnIndex);
    }

    @Override
    public Rectangle getBounds() {
        return this.item.getBounds();
    }

    @Override
    public Rectangle getBounds(int columnIndex) {
        return this.item.getBounds(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return this.item.getParent().getColumnCount();
    }

    @Override
    public Control getControl() {
        return this.item.getParent();
    }

    @Override
    public int getCreationIndex(int position) {
        // Maps a visual position to the column's creation index through the column order. With no
        // live item, no columns, or a position past the order's length, it defers to the
        // superclass. Example: with order [2,0,1], position 0 gives 2.
        if (this.item != null && !this.item.isDisposed() && hasColumns() && isValidOrderIndex(position)) {
            return this.item.getParent().getColumnOrder()[position];
        } else
            return super.getCreationIndex(position);
    }

    @Override
    public Object getElement() {
        return this.item.getData();
    }

    @Override
    public Font getFont(int columnIndex) {
        return this.item.getFont(columnIndex);
    }

    @Override
    public Color getForeground(int columnIndex) {
        return this.item.getForeground(columnIndex);
    }

    @Override
    public Image getImage(int columnIndex) {
        return this.item.getImage(columnIndex);
    }

    @Override
    public Rectangle getImageBounds(int columnIndex) {
        return this.item.getImageBounds(columnIndex);
    }

    @Override
    public Widget getItem() {
        return this.item;
    }

    @Override
    public ViewerRow getNeighbor(int direction, boolean forward) {
        // Each accepted direction yields a new row object, never the shared one the viewer reuses;
        // any other direction throws.
        if (direction == ViewerRow.ABOVE)
            return getRowAbove();
        else if (direction == ViewerRow.BELOW)
            return getRowBelow();
        else
            throw new IllegalArgumentException("Illegal value of direction argument."); //$NON-NLS-1$
    }

    private ViewerRow getRowAbove() {
        // If indexOf returns -1 this becomes -2, so an item not found in its table has no row
        // above.
        int indexAbove = this.item.getParent().indexOf(this.item) - 1;
        if (indexAbove >= 0)
            return new TransTableViewerRow(this.item.getParent().getItem(indexAbove));
        else
            return null;
    }

    private ViewerRow getRowBelow() {
        int indexBelow = this.item.getParent().indexOf(this.item) + 1;
        // A row is returned only for an in-range index holding a non-null item, so the last row
        // has no neighbor below.
        if (indexBelow < this.item.getParent().getItemCount()) {
            TransTableItem belowItem = this.item.getParent().getItem(indexBelow);
            if (belowItem != null)
                return new TransTableViewerRow(belowItem);
            else
                return null;
        } // end if
        else
            return null;
    }

    @Override
    public String getText(int columnIndex) {
        return this.item.getText(columnIndex);
    }

    @Override
    public Rectangle getTextBounds(int columnIndex) {
        return this.item.getTextBounds(columnIndex);
    }

    @Override
    public TreePath getTreePath() {
        // The path has a single segment, the item's data, because a flat table has no parent
        // elements.
        return new TreePath(new Object[] { this.item.getData() });
    }

    @Override
    public int getVisualIndex(int position) {
        // Inverse of getCreationIndex: finds where creation index position sits in the column
        // order. For example, with order [2,0,1], position 0 gives 1. Positions not found fall
        // back to the superclass.
        int[] order = this.item.getParent().getColumnOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == position)
                return i;
        }
        return super.getVisualIndex(position);
    }

    private boolean hasColumns() {
        if (this.item.getParent().getColumnCount() != 0)
            return true;
        return false;
    }

    private boolean isValidOrderIndex(int position) {
        if (position < this.item.getParent().getColumnOrder().length)
            return true;
        return false;
    }

    @Override
    protected boolean scrollCellIntoView(int columnIndex) {
        // Scrolls the row into view, then scrolls to the column only when the table has columns,
        // and reports success either way.
        this.item.getParent().showItem(this.item);
        if (hasColumns()) {
            this.item.getParent().showColumn(this.item.getParent().getColumn(columnIndex));
        } // end if
        return true;
    }

    @Override
    public void setBackground(int columnIndex, Color color) {
        this.item.setBackground(columnIndex, color);
    }

    @Override
    public void setFont(int columnIndex, Font font) {
        this.item.setFont(columnIndex, font);
    }

    @Override
    public void setForeground(int columnIndex, Color color) {
        this.item.setForeground(columnIndex, color);
    }

    @Override
    public void setImage(int columnIndex, Image image) {
        this.item.setImage(columnIndex, image);
    }

    void setItem(TransTableItem item) {
        this.item = item;
    }

    @Override
    public void setText(int columnIndex, String text) {
        // Null text is stored as an empty string.
        this.item.setText(columnIndex, text == null ? "" : text); //$NON-NLS-1$
    }

}
