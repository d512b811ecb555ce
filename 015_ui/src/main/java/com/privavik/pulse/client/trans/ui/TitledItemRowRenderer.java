/*
 * Lays out and paints a custom table whose rows show an icon, a title line with a subtitle line
 * beneath it, and an optional image pinned to the row's right edge. layout measures every item's
 * title and subtitle with a temporary GC, derives one shared row height, decides whether a
 * vertical scrollbar is needed, and stores per-item bounds and up/down neighbour links; render
 * then reads those bounds. Scroll state lives in inherited fields (scrollingLocation,
 * scrollingScale, scrollingMaximum, scrollingAbsolute) and is turned into
 * context.verticalItemShift, which render subtracts from every y coordinate. revealItem and
 * scrolled update that shift and request a redraw.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class TitledItemRowRenderer extends AbstractTransTableRenderer {

    /**
     * Icon column width and the minimum height of a row's content; when 0, the text columns start
     * at x offset 0 instead of after the icon.
     */
    private int imageSize;
    private int textVerticalIndent;
    private int[] columnWidths;
    /**
     * Gap in pixels between the icon and the text columns, applied only when imageSize is
     * positive.
     */
    private int columnSpacing = 4;
    private Point[] columnOffsets;
    private int rowHeight;
    private int titleTextHeight;
    private int subtitleTextHeight;
    /**
     * Added to every row height; a change takes effect only on the next layout call.
     */
    private int extraRowSpacing = 0;

    protected TitledItemRowRenderer(int imageSize) {
        super(37);
        this.imageSize = imageSize;
    }

    /**
     * Must run before render, which relies on item.bounds, item.overallBounds and
     * textVerticalIndent set here. Every row gets the same height, taken from the tallest title
     * and the tallest subtitle among all items.
     */
    public void layout(TransTableContext context) {
        Rectangle r = context.table.getClientArea();
        GC gc = new GC(context.table);
        try {
        // Starting at 1 keeps both heights positive even when there are no items or every measured
        // extent is 0.
        titleTextHeight = 1;
        subtitleTextHeight = 1;
        for (int i = 0; i < context.itemCount; i++) {
            TransTableItem item = context.items[i];
            // The title font is the per-column font of column 0, falling back to the item's
            // default font when none is set.
            Font titleFont = item.getFont(0);
            if (titleFont == null) {
                titleFont = item.getFont();
            }
            gc.setFont(titleFont);
            titleTextHeight = Math.max(gc.textExtent(item.strings[0]).y, titleTextHeight);

            Font subTitleFont = item.getFont(2);
            if (subTitleFont == null) {
                subTitleFont = item.getFont();
            }
            gc.setFont(subTitleFont);
            String text = item.strings[2];
            // A null subtitle is measured as an empty string rather than skipped, so textExtent
            // never receives null.
            if (text == null) {
                text = "";
            }
            subtitleTextHeight = Math.max(gc.textExtent(text).y, subtitleTextHeight);
        }
        } finally {
            // The GC wraps a native resource created here, so it is released even if measuring
            // throws.
            gc.dispose();
        }

        // Example: imageSize 32, title 15 and subtitle 13 give max(32, 28) + 4 + 0 = 36, and
        // textVerticalIndent is (36 - 28) / 2 = 4.
        rowHeight = Math.max(imageSize, titleTextHeight + subtitleTextHeight) + 4 + extraRowSpacing;
        textVerticalIndent = (rowHeight - titleTextHeight - subtitleTextHeight) / 2;

        int yOfs = 0;
        int viewableHeight = r.height - yOfs;
        // A scrollbar appears when fewer whole rows fit than there are items. Example: height 200,
        // rowHeight 36 and 10 items: 5 rows fit, so extents 361, thumb max(20, 40000 / 361 = 110)
        // = 110, maximum 90, absolute 161 and scale 161 / 90 ≈ 1.79; a thumb location of 45 shifts
        // the items by 80 pixels.
        boolean useScrollbar = (int) Math.floor((double) viewableHeight / rowHeight) < context.itemCount;
        if (useScrollbar) {
            scrollingExtents = rowHeight * context.itemCount + 1;
            scrollingThumb = Math.max(20, viewableHeight * viewableHeight / scrollingExtents);
            scrollingMaximum = viewableHeight - scrollingThumb;
            scrollingScale = (double) (scrollingExtents - viewableHeight) / (double) scrollingMaximum;
            scrollingAbsolute = scrollingExtents - viewableHeight;
            // At the end of the track the shift is pinned to scrollingAbsolute, so the truncating
            // cast below cannot leave the last pixels of the list out of reach.
            if (scrollingLocation >= scrollingMaximum) {
                table.context.verticalItemShift = scrollingAbsolute;
            } else {
                table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
            }
        } else {
            // -1 marks the no-scrollbar case for prepareViewable, renderScrollbar and revealItem,
            // and the shift is reset so rows start at the top.
            scrollingExtents = -1;
            table.context.verticalItemShift = 0;
        }
        // Indices 0 to 2 are written directly, so columnCount must be at least 3.
        columnWidths = new int[context.columnCount];
        columnWidths[1] = imageSize;
        // Both text columns span the client width minus the scrollbar; render limits the drawn
        // text width separately, using overallBounds.
        columnWidths[0] = r.width - (useScrollbar ? scrollThickness + scrollSpacing : 0);
        columnWidths[2] = r.width - (useScrollbar ? scrollThickness + scrollSpacing : 0);
        columnOffsets = new Point[context.columnCount];
        columnOffsets[1] = new Point(0, 0);
        columnOffsets[0] = new Point(imageSize > 0 ? imageSize + columnSpacing : 0, 0);
        // The subtitle column is pushed down by the tallest title height, so it sits just below
        // the title line.
        columnOffsets[2] = new Point(imageSize > 0 ? imageSize + columnSpacing : 0, titleTextHeight);
        for (int i = 0; i < context.itemCount; i++) {
            TransTableItem item = context.table.getItem(i);
            if (i > 0) {
                // Neighbour links follow the order of context.items; the first item gets a null up
                // and the last a null down.
                item.up = context.items[i - 1];
            } else {
                item.up = null;
            }
            if (i + 1 < context.itemCount) {
                item.down = context.items[i + 1];
            } else {
                item.down = null;
            }
            // Rows are stacked at yOfs in unscrolled coordinates, without gaps, since
            // extraRowSpacing is already inside rowHeight; render subtracts verticalItemShift when
            // drawing.
            item.overallBounds = new Rectangle(r.x, r.y + yOfs, r.width - (useScrollbar ? scrollThickness + scrollSpacing : 0), rowHeight);
            Rectangle[] bounds = new Rectangle[context.columnCount];
            // Only the first three columns get rectangles, so bounds[3] stays null and render
            // places the right-aligned image from overallBounds instead.
            for (int j = 0; j < context.columnCount && j < 3; j++) {
                bounds[j] = new Rectangle(r.x + columnOffsets[j].x, r.y + columnOffsets[j].y + yOfs, columnWidths[j], rowHeight);
            }
            item.bounds = bounds;
            yOfs += rowHeight;
        }
    }

    public void setExtraRowSpacing(int extraRowSpacing) {
        this.extraRowSpacing = extraRowSpacing;
    }

    public int getExtraRowSpacing() {
        return extraRowSpacing;
    }

    /**
     * Skips rows whose unscrolled bounds miss the band from prepareViewable, paints any selection
     * or hover highlight, then the icon, the cropped title and subtitle and the right image inside
     * the row's clip, and finally the scrollbar. Each painted row's tooltip is set as a side
     * effect.
     */
    @Override
    public void render(GC gc, TransTableContext context) {
        if (context.itemCount <= 0) {
            return;
        }
        Rectangle clipBounds = prepareViewable(context);
        int scrollShift = context.verticalItemShift;
        boolean enabled = context.table.isEnabled();
        // Alpha 90 dims the whole table when it is disabled; highlights are drawn only when it is
        // enabled.
        gc.setAlpha(enabled ? 255 : 90);
        for (int i = 0; i < context.itemCount; i++) {
            TransTableItem item = context.items[i];
            Rectangle r = item.getBounds();
            if (!r.intersects(clipBounds)) {
                continue;
            }
            // Clipping is cleared before the highlight because the rounded rectangle reaches 3
            // pixels left of the row and would otherwise be cut by the previous row's clip.
            gc.setClipping((Rectangle) null);
            if (enabled) {
                boolean selected = context.selectedIndex == i;
                boolean hovered = context.hoveringIndex == i;
                if (selected) {
                    // The selected row gets a strong light blue fill at alpha 140 when the pointer
                    // is on it, or when nothing is hovered and the table has focus; otherwise it
                    // gets a faint white fill at alpha 90.
                    if (hovered || (context.hoveringIndex == -1 && context.table.isFocusControl())) {
                        gc.setBackground(lightBlue);
                        gc.setAlpha(140);
                    } else {
                        gc.setBackground(white);
                        gc.setAlpha(90);
                    }
                    gc.fillRoundRectangle(r.x - 3, r.y - scrollShift, r.width + 5, r.height, 6, 6);
                    gc.setForeground(black);
                    gc.drawRoundRectangle(r.x - 3, r.y - scrollShift, r.width + 5, r.height, 6, 6);
                } else if (hovered) {
                    gc.setBackground(lightBlue);
                    gc.setAlpha(60);
                    gc.fillRoundRectangle(r.x - 3, r.y - scrollShift, r.width + 5, r.height, 6, 6);
                    gc.setAlpha(60);
                    gc.setForeground(black);
                    gc.drawRoundRectangle(r.x - 3, r.y - scrollShift, r.width + 5, r.height, 6, 6);
                }
            }
            // Content alpha is 255 for an enabled item, 120 for a disabled item and 90 when the
            // table itself is disabled.
            gc.setAlpha(enabled ? item.enabled ? 255 : 120 : 90);
            gc.setClipping(item.overallBounds.x, item.overallBounds.y - scrollShift, item.overallBounds.width, item.overallBounds.height);
            boolean tooltip = false;
            // The GC font is saved here and restored after the row because the text columns switch
            // fonts.
            Font ofont = gc.getFont();
            for (int j = 0; j < context.columnCount; j++) {
                int shift = 0;
                // Column 1 holds the icon, centred vertically within the row height.
                if (j == 1 && item.images != null && item.images[j] != null) {
                    Rectangle b = item.images[j].getBounds();
                    gc.drawImage(item.images[j], item.bounds[j].x + shift, item.bounds[j].y + (item.bounds[j].height + 1 - b.height) / 2 - scrollShift);
                    shift += b.width;
                    shift += 2;
                }
                Rectangle r2 = item.overallBounds;
                if (j == 0 || j == 2) {
                    if (item.strings[j] != null && item.strings[j].length() > 0) {
                        Font font = item.getFont(j);
                        if (font == null) {
                            font = item.getFont();
                        }
                        // The font falls back from the column font to the item font and then to
                        // the table font.
                        if (font == null) {
                            font = context.table.getFont();
                        }
                        gc.setFont(font);
                        int reservedSpace = 0;
                        // The width of the right-aligned image in slot 3 is reserved, so the text
                        // does not run under it.
                        if (item.images != null && item.images.length > 3 && item.images[3] != null) {
                            reservedSpace = item.images[3].getBounds().width;
                        }
                        // Available width is the row width minus the column's x and the reserved
                        // space; a false result from renderCropped marks the row as needing a
                        // tooltip.
                        if (!renderCropped(gc, item.strings[j], item.bounds[j].x + shift, item.bounds[j].y + textVerticalIndent - scrollShift,
                                r2.width - shift - item.bounds[j].x - reservedSpace)) {
                            tooltip = true;
                        }
                    }
                }
                if (j == 3) {
                    if (item.images != null && item.images[j] != null) {
                        Rectangle b2 = item.images[j].getBounds();
                        gc.drawImage(item.images[j], r2.x + r2.width - b2.width - 1, r2.y + (r2.height - b2.height) / 2 - scrollShift);
                    }
                }
            }
            // The tooltip joins title and subtitle on two lines; it is set to null when all text
            // fit, so an earlier tooltip is dropped on the next paint.
            if (tooltip) {
                StringBuffer tooltipText = new StringBuffer();
                tooltipText.append(item.strings[0]);
                if (item.strings[2] != null) {
                    tooltipText.append('\n');
                    tooltipText.append(item.strings[2]);
                }
                item.tooltip = tooltipText.toString();
            } else {
                item.tooltip = null;
            }
            gc.setFont(ofont);
        }
        gc.setClipping((Rectangle) null);
        renderScrollbar(gc, context);
    }

    /**
     * Returns the band, in unscrolled layout coordinates, that render compares item bounds
     * against: with a scrollbar, the client height starting at the scaled scroll position;
     * otherwise the whole widget bounds.
     */
    protected Rectangle prepareViewable(TransTableContext context) {
        Rectangle r = context.table.getBounds();
        Rectangle r2 = context.table.getClientArea();
        Rectangle clipBounds;
        if (scrollingExtents >= 0) {
            clipBounds = new Rectangle(0, r2.y + (int) (scrollingLocation * scrollingScale), r.width, r2.height);
        } else {
            clipBounds = new Rectangle(0, 0, r.width, r.height);
        }
        return clipBounds;
    }

    private void renderScrollbar(GC gc, TransTableContext context) {
        // Nothing is drawn without a scrollbar or when the client area has no height.
        if (scrollingExtents == -1) {
            return;
        }
        Rectangle r = context.table.getClientArea();
        int scrollbarHeight = r.height;
        if (scrollbarHeight <= 0 || scrollbarHeight == scrollingExtents) {
            return;
        }
        // The track is a faint light grey rounded bar along the right edge; the thumb is darker
        // while the table has focus.
        gc.setAlpha(30);
        gc.setBackground(lightGray);
        int sx = r.x + r.width - scrollThickness;
        int sy = r.y;
        gc.fillRoundRectangle(sx, sy, scrollThickness, scrollbarHeight, scrollThickness, scrollThickness);
        gc.setBackground(black);
        if (context.table.isFocusControl()) {
            gc.setAlpha(70);
        } else {
            gc.setAlpha(30);
        }
        // The thumb location is clamped so the thumb never extends past the track, and the
        // resulting rectangle is stored in the inherited scrollThumbLocation.
        scrollingLocation = Math.min(scrollingMaximum, Math.min(scrollbarHeight - scrollingThumb, scrollingLocation));
        scrollThumbLocation = new Rectangle(r.x + r.width - scrollThickness, (int) (r.y + scrollingLocation), scrollThickness, scrollingThumb);
        gc.fillRoundRectangle(scrollThumbLocation.x, scrollThumbLocation.y, scrollThumbLocation.width, scrollThumbLocation.height, scrollThickness, scrollThickness);
    }

    /**
     * Scrolls just enough to bring the item at index fully into view; -1 or a table without a
     * scrollbar is a no-op. The visible band is first reduced by rowHeight + 3 at the top. The new
     * location is the pixel offset divided by scrollingScale, clamped to 0..scrollingMaximum, and
     * the shift and redraw follow only if it changed.
     */
    public void revealItem(int index) {
        if (index == -1 || scrollingExtents == -1) {
            return;
        }
        TransTableItem item = table.context.items[index];
        Rectangle r = table.context.table.getClientArea();
        r.y += rowHeight + 3;
        r.height -= rowHeight + 3;
        Rectangle r2 = new Rectangle(r.x, r.y + (int) (scrollingLocation * scrollingScale), r.width, r.height);
        boolean updated = false;
        Rectangle r3 = item.getBounds();
        // Item above the band: its top is aligned with the band's top.
        if (r3.y < r2.y) {
            scrollingLocation = (r3.y - r.y) / scrollingScale;
            updated = true;
        }
        // Item below the band: its bottom is aligned with the band's bottom, then the location is
        // advanced by one more unit.
        if (r3.y + r3.height > r2.y + r2.height) {
            scrollingLocation = (r3.y + r3.height - r.y - r.height) / scrollingScale;
            ++scrollingLocation;
            updated = true;
        }
        if (updated) {
            if (scrollingLocation < 0) {
                scrollingLocation = 0;
            }
            if (scrollingLocation > scrollingMaximum) {
                scrollingLocation = scrollingMaximum;
            }
            if (scrollingLocation >= scrollingMaximum) {
                table.context.verticalItemShift = scrollingAbsolute;
            } else {
                table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
            }
            table.redraw();
        }
    }

    /**
     * Base-class hook; it maps scrollingLocation to a pixel shift the same way layout does and
     * then repaints.
     */
    @Override
    protected void scrolled() {
        if (scrollingLocation >= scrollingMaximum) {
            table.context.verticalItemShift = scrollingAbsolute;
        } else {
            table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
        }
        table.redraw();
    }

    /**
     * Only stores the size and repaints when attached to a table; row height and column offsets
     * change on the next layout call.
     */
    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
        if (table != null) {
            table.redraw();
        }
    }

}
