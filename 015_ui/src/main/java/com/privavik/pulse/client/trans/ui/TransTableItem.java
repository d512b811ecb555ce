/*
 * Represents one TransTable row. Its public fields hold per-column text, images, fonts, colours
 * and bounds that other table code fills in and reads. Getters fall back from the per-cell value
 * to the item-wide value and then to the parent table. Setters validate the argument, store the
 * value, and set cached only when the value really differs. Bounds come either from overallBounds
 * or from the per-column bounds array, and the virtual variants shift them by the context's
 * verticalItemShift. The up, down, left and right fields link an item to adjacent items.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Item;

public class TransTableItem extends Item {

    /**
     * Static so the constructor chain can call it inside this(...) before getItemCount is invoked
     * on the parent. A null parent then raises SWT's null-argument error rather than a
     * NullPointerException.
     */
    static TransTable checkNull(TransTable table) {
        if (table == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        return table;
    }

    /**
     * When set, this takes precedence over the per-column bounds array in getBounds and
     * getVirtualBounds.
     */
    public Rectangle overallBounds;
    /**
     * Optional hit area for containsInHover; when null, getBounds is used.
     */
    public Rectangle hoverBounds;
    public Rectangle[] bounds = null;
    public Font[] cellFont;
    public Color[] cellForeground;
    public Color[] cellBackground;
    public boolean checked;
    public boolean grayed;
    public boolean cached;
    public Font font;
    public Color foreground;
    public Color background;
    public Image[] images;
    public TransTable parent;
    public String[] strings;
    public String[] tooltips;
    /*package*/boolean enabled = true;
    /*package*/boolean allowDisabledSelect = false;
    /**
     * Cached width returned by calculateWidth; reset to -1 by clear and whenever column 0's text
     * or image changes.
     */
    public int width = -1;
    public TransTableItem up;
    public TransTableItem down;
    public TransTableItem left;
    public TransTableItem right;
    public String tooltip;
    public boolean selectable = true;
    public boolean strikethrough = false;

    public TransTableItem(TransTable parent, int style) {
        this(parent, style, checkNull(parent).getItemCount(), true);
    }

    public TransTableItem(TransTable parent, int style, int index) {
        this(parent, style, index, true);
    }

    /**
     * With line false the item is not inserted into the parent's item list. In that case setImage
     * returns early, because the parent's indexOf cannot find the item.
     */
    TransTableItem(TransTable parent, int style, int index, boolean line) {
        super(parent, style);
        this.parent = parent;
        if (line) {
            parent.createItem(this, index);
        }
    }

    /**
     * Ignores both arguments and returns the stored width, which is -1 until some other code sets
     * it.
     */
    int calculateWidth(int index, GC gc) {
        return width;
    }

    protected void checkSubclass() {
    }

    /*package*/void clear() {
        strings = null;
        images = null;
        super.setText("");
        super.setImage(null);
        cached = grayed = checked = false;
        background = foreground = null;
        cellBackground = cellForeground = null;
        cellFont = null;
        font = null;
        width = -1;
    }

    public Color getBackground() {
        checkWidget();
        return background != null ? background : parent.getBackground();
    }

    public Color getBackground(int index) {
        checkWidget();
        // max(1, …) keeps column 0 valid on a table with no columns. An out-of-range index falls
        // back to the item-wide colour instead of failing.
        int count = Math.max(1, parent.getColumnCount());
        if (0 <= index && index <= count - 1) {
            if (cellBackground != null && cellBackground[index] != null) {
                return cellBackground[index];
            }
            return getBackground();
        }
        return getBackground();
    }

    /**
     * Merges the column rectangles with Rectangle.add. Example: (0,0,50,20) and (50,0,70,20) give
     * (0,0,120,20). Returns an empty rectangle when no bounds have been assigned yet.
     */
    public Rectangle getBounds() {
        if (overallBounds != null) {
            return overallBounds;
        }
        if (bounds == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        checkWidget();
        Rectangle rect = new Rectangle(bounds[0].x, bounds[0].y, bounds[0].width, bounds[0].height);
        for (int i = 1; i < bounds.length; i++) {
            rect.add(bounds[i]);
        }
        return rect;
    }

    /**
     * Column 0 is returned even when the table has no columns, since columnCount is only checked
     * for other indices.
     */
    public Rectangle getBounds(int column) {
        if (bounds == null) {
            if (overallBounds != null && column == 0) {
                return overallBounds;
            } else {
                return new Rectangle(0, 0, 0, 0);
            }
        }
        if (column != 0 && (column < 0 || column >= parent.context.columnCount)) {
            return new Rectangle(0, 0, 0, 0);
        }
        return bounds[column];
    }

    /**
     * Same as getBounds, but shifted up by the scroll offset. Example: overallBounds y 120 with
     * verticalItemShift 40 gives y 80.
     */
    public Rectangle getVirtualBounds() {
        if (overallBounds != null) {
            return new Rectangle(overallBounds.x, overallBounds.y - parent.context.verticalItemShift,
                    overallBounds.width, overallBounds.height);
        }
        if (bounds == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        checkWidget();
        Rectangle rect = new Rectangle(bounds[0].x, bounds[0].y - parent.context.verticalItemShift, bounds[0].width,
                bounds[0].height);
        for (int i = 1; i < bounds.length; i++) {
            rect.add(new Rectangle(bounds[i].x, bounds[i].y - parent.context.verticalItemShift, bounds[i].width,
                    bounds[i].height));
        }
        return rect;
    }

    public Rectangle getVirtualBounds(int column) {
        if (bounds == null) {
            if (overallBounds != null && column == 0) {
                return new Rectangle(overallBounds.x, overallBounds.y - parent.context.verticalItemShift,
                        overallBounds.width, overallBounds.height);
            } else {
                return new Rectangle(0, 0, 0, 0);
            }
        }
        if (column != 0 && (column < 0 || column >= parent.context.columnCount)) {
            return new Rectangle(0, 0, 0, 0);
        }
        return new Rectangle(bounds[column].x, bounds[column].y - parent.context.verticalItemShift,
                bounds[column].width, bounds[column].height);
    }

    public Font getFont() {
        checkWidget();
        return font != null ? font : parent.getFont();
    }

    public Font getFont(int columnIndex) {
        checkWidget();
        int count = Math.max(1, parent.getColumnCount());
        if (0 <= columnIndex && columnIndex <= count - 1) {
            if (cellFont != null && cellFont[columnIndex] != null) {
                return cellFont[columnIndex];
            }
            return getFont();
        }
        return getFont();
    }

    public Color getForeground() {
        checkWidget();
        return foreground != null ? foreground : parent.getForeground();
    }

    public Color getForeground(int columnIndex) {
        checkWidget();
        int count = Math.max(1, parent.getColumnCount());
        if (0 <= columnIndex && columnIndex <= count - 1) {
            if (cellForeground != null && cellForeground[columnIndex] != null) {
                return cellForeground[columnIndex];
            }
            return getForeground();
        }
        return getForeground();
    }

    @Override
    public Image getImage() {
        checkWidget();
        return super.getImage();
    }

    /**
     * Index 0 is served from the Item's own image, which setImage(0, …) keeps in step with
     * images[0].
     */
    public Image getImage(int index) {
        checkWidget();
        if (index == 0) {
            return this.getImage();
        }
        if (images != null && 0 <= index && index < images.length) {
            return images[index];
        }
        return null;
    }

    public Rectangle getImageBounds(int index) {
        return getBounds(index);
    }

    public int getImageIndent() {
        checkWidget();
        return 0;
    }

    public TransTable getParent() {
        checkWidget();
        return parent;
    }

    @Override
    public String getText() {
        // strings[0] takes priority over the Item text; checkWidget runs only on the fallback
        // path.
        if (strings != null && strings.length > 0 && strings[0] != null) {
            return strings[0];
        }
        checkWidget();
        return super.getText();
    }

    /**
     * Returns "" rather than null for unset or out-of-range columns. Index 0 may still resolve
     * through the Item text when strings is null.
     */
    public String getText(int index) {
        checkWidget();
        if (strings != null && 0 <= index && index < strings.length) {
            String string = strings[index];
            return string != null ? string : "";
        }
        if (index == 0) {
            return this.getText();
        }
        return "";
    }

    public Rectangle getTextBounds(int index) {
        return getBounds(index);
    }

    /*package*/void redraw(int index) {
        parent.redraw();
    }

    public void setBackground(Color color) {
        checkWidget();
        if (color != null && color.isDisposed()) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        // Same reference: nothing changes. An equal but distinct Color object replaces the field
        // without setting cached. Only a real change marks the item.
        Color oldColor = background;
        if (oldColor == color) {
            return;
        }
        background = color;
        if (oldColor != null && oldColor.equals(color)) {
            return;
        }
        cached = true;
    }

    public void setBackground(int columnIndex, Color color) {
        checkWidget();
        if (color != null && color.isDisposed()) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        int count = Math.max(1, parent.getColumnCount());
        if (0 <= columnIndex && columnIndex <= count - 1) {
            // The per-cell array is allocated lazily, sized to the current column count. Clearing
            // a cell that was never set is a no-op.
            if (cellBackground == null) {
                if (color == null) {
                    return;
                }
                cellBackground = new Color[count];
            }
            Color oldColor = cellBackground[columnIndex];
            if (oldColor == color) {
                return;
            }
            cellBackground[columnIndex] = color;
            if (oldColor != null && oldColor.equals(color)) {
                return;
            }
            cached = true;
        }
    }

    public void setFont(Font font) {
        checkWidget();
        if (font != null && font.isDisposed()) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        Font oldFont = this.font;
        if (oldFont == font) {
            return;
        }
        this.font = font;
        if (oldFont != null && oldFont.equals(font)) {
            return;
        }
        cached = true;
    }

    public void setFont(int columnIndex, Font font) {
        checkWidget();
        if (font != null && font.isDisposed()) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        int count = Math.max(1, parent.getColumnCount());
        if (0 <= columnIndex && columnIndex <= count - 1) {
            if (cellFont == null) {
                if (font == null) {
                    return;
                }
                cellFont = new Font[count];
            }
            Font oldFont = cellFont[columnIndex];
            if (oldFont == font) {
                return;
            }
            cellFont[columnIndex] = font;
            if (oldFont != null && oldFont.equals(font)) {
                return;
            }
            cached = true;
        }
    }

    public void setForeground(Color color) {
        checkWidget();
        if (color != null && color.isDisposed()) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        Color oldColor = foreground;
        if (oldColor == color) {
            return;
        }
        foreground = color;
        if (oldColor != null && oldColor.equals(color)) {
            return;
        }
        cached = true;
    }

    public void setForeground(int columnIndex, Color color) {
        checkWidget();
        if (color != null && color.isDisposed()) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        int count = Math.max(1, parent.getColumnCount());
        if (0 <= columnIndex && columnIndex <= count - 1) {
            if (cellForeground == null) {
                if (color == null) {
                    return;
                }
                cellForeground = new Color[count];
            }
            Color oldColor = cellForeground[columnIndex];
            if (oldColor == color) {
                return;
            }
            cellForeground[columnIndex] = color;
            if (oldColor != null && oldColor.equals(color)) {
                return;
            }
            cached = true;
        }
    }

    @Override
    public void setImage(Image image) {
        checkWidget();
        this.setImage(0, image);
    }

    public void setImage(Image[] images) {
        checkWidget();
        if (images == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        for (int i = 0; i < images.length; i++) {
            this.setImage(i, images[i]);
        }
    }

    public void setImage(int index, Image image) {
        checkWidget();
        if (image != null && image.isDisposed()) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        // Items that are not in the parent's list are ignored entirely.
        if (parent.indexOf(this) == -1)
            return;
        // While the parent has no imageBounds, any non-null image is passed to setItemHeight.
        if (parent.imageBounds == null && image != null) {
            parent.setItemHeight(image);
        }
        // Index 0 is stored both in the Item image and in images[0]. An icon equal to the current
        // one returns early, before width is reset.
        if (index == 0) {
            if (image != null && image.type == SWT.ICON && image.equals(getImage()))
                return;
            width = -1;
            super.setImage(image);
        }
        // An index outside 0..count-1 skips storage but still sets cached.
        int count = Math.max(1, parent.getColumnCount());
        if (0 <= index && index < count) {
            if (images == null) {
                images = new Image[count];
            }
            if (image != null && image.type == SWT.ICON && image.equals(images[index]))
                return;
            images[index] = image;
        }
        cached = true;
    }

    public void setImageIndent(int indent) {
        checkWidget();
        // Negative indents are ignored; any other value only sets cached.
        if (indent < 0)
            return;
        cached = true;
    }

    public void setText(int index, String string) {
        checkWidget();
        if (string == null)
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        // For index 0, the Item text is updated before the equality check, so it changes even when
        // strings[0] already holds an equal value.
        if (index == 0) {
            width = -1;
            super.setText(string);
        }
        int count = Math.max(1, parent.getColumnCount());
        if (0 <= index && index < count) {
            if (strings == null)
                strings = new String[count];
            // An unchanged string returns without setting cached.
            if (string.equals(strings[index]))
                return;
            strings[index] = string;
        }
        cached = true;
    }

    @Override
    public void setText(String string) {
        checkWidget();
        this.setText(0, string);
    }

    public void setText(String[] strings) {
        checkWidget();
        if (strings == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        for (int i = 0; i < strings.length; i++) {
            String string = strings[i];
            // Null entries are skipped, so they leave the existing text of that column as it was,
            // instead of raising the null-argument error.
            if (string != null) {
                this.setText(i, string);
            }
        }
    }

    /**
     * Uses hoverBounds when set, otherwise the combined getBounds rectangle. Coordinates are
     * unshifted, not virtual.
     */
    public boolean containsInHover(Point p) {
        if (hoverBounds != null) {
            return hoverBounds.contains(p);
        } else {
            return getBounds().contains(p);
        }
    }
}
