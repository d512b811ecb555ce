package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Item;

/**
 * An item of a TransCombo. Its bounds fields are assigned from outside this class. When
 * overallBounds is set, it takes precedence over bounds.
 */
public class TransComboItem extends Item {
    static TransCombo checkNull(TransCombo combo) {
        if (combo == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
        return combo;
    }

    public TransCombo parent;
    public Rectangle bounds = null, hoverBounds;
    public Rectangle overallBounds;

    public int width = -1;

    TransComboItem(TransCombo parent, int style, int index, String text) {
        super(parent, style);
        this.parent = parent;
        setText(text);
    }

    /**
     * Returns the stored width and ignores both arguments; it is -1 until width is assigned.
     */
    int calculateWidth(int verticalScrollBarWidth, GC gc) {
        return width;
    }

    /**
     * Returns a rectangle describing the receiver's size and location relative
     * to its parent.
     * 
     * @return the receiver's bounding rectangle
     * 
     * @exception org.eclipse.swt.SWTException <ul>
     *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been
     *                disposed</li>
     *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
     *                thread that created the receiver</li>
     *                </ul>
     */
    public Rectangle getBounds() {
        if (overallBounds != null)
            return overallBounds;

        // Before bounds are assigned this returns an empty rectangle, without calling checkWidget.
        if (bounds == null)
            return new Rectangle(0, 0, 0, 0);
        checkWidget();
        // Returns a copy, so changing the result leaves bounds untouched.
        Rectangle rect = new Rectangle(bounds.x, bounds.y, bounds.width,
                bounds.height);
        rect.add(bounds);
        return rect;
    }

    /**
     * Returns a rectangle describing the receiver's size and location relative
     * to its parent for the given index.
     * 
     * @param index
     *            the index that the bounds are requested for
     * @return the receiver's bounding rectangle
     */
    public Rectangle getBounds(int index) {
        if (bounds == null) {
            if (overallBounds != null && index == 0)
                return overallBounds;
            return new Rectangle(0, 0, 0, 0);
        }
        if (index == 0)
            return overallBounds != null ? overallBounds : bounds;
        // A negative index gives an empty rectangle. Any other index returns bounds itself, not a
        // copy.
        if (index < 0)
            return new Rectangle(0, 0, 0, 0);
        return bounds;
    }

    public String getText() {
        return super.getText();
    }

    public void setText(String string) {
        checkWidget();
        super.setText(string);
    }

    public boolean containsInHover(Point point) {
        // hoverBounds, when set, replaces getBounds() for hover tests.
        if (hoverBounds != null) {
            return hoverBounds.contains(point);
        }
        return getBounds().contains(point);
    }

}
