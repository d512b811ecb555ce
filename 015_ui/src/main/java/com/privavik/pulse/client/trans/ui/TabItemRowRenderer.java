/*
 * Lays out and paints a list of two-column rows, with right-aligned text in column 0 and an image
 * in column 1, and draws its own vertical scrollbar. layout must run before render, because it
 * computes the row height, the column geometry, each item's bounds and neighbour links, and the
 * scroll parameters that render and revealItem read from fields. Item bounds are kept in
 * unscrolled content coordinates. Painting subtracts context.verticalItemShift, which layout,
 * revealItem and scrolled each derive from scrollingLocation times scrollingScale, snapping to
 * scrollingAbsolute at the bottom. computeSize reports a preferred size using the same row-height
 * formula as layout.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class TabItemRowRenderer extends AbstractTransTableRenderer {

    /**
     * Width reserved for the image column and also the minimum content height of a row.
     */
    private final int imageSize;
    /**
     * Offset from a row's top to its text, set in layout so the tallest title sits vertically
     * centred in the row.
     */
    private int textVerticalIndent;
    private int[] columnWidths;
    /**
     * Gap in pixels between the text column and the image column, counted in both layout and
     * computeSize.
     */
    private int columnSpacing = 2;
    private Point[] columnOffsets;
    private int rowHeight;
    private int titleTextHeight;
    /**
     * Added to every row height. Changes take effect only at the next layout or computeSize call.
     */
    private int extraRowSpacing = 4;
    /**
     * Left margin before the text column, 7 pixels when the OS is reported as linux and 4
     * otherwise.
     */
    private int horizontalIndent = "linux".equals(Platform.getOS()) ? 7 : 4;
    /**
     * Top margin above the first row. It is also subtracted from the height available for rows
     * when deciding whether to scroll.
     */
    private int verticalIndent = 4;

    protected TabItemRowRenderer(int imageSize) {
        super(37);
        this.imageSize = imageSize;
    }

    /**
     * Measures the titles, derives the row height, decides whether a scrollbar is needed and
     * assigns every item its bounds and up/down neighbours. It sets columnWidths[0] and [1]
     * unconditionally, so it needs a context with at least two columns.
     */
    public void layout(TransTableContext context) {
        Rectangle clientArea = context.table.getClientArea();

        GC gc = new GC(context.table);
        // Starts at 1 so an empty list still gets a positive row height.
        titleTextHeight = 1;
        for (int i = 0; i < context.itemCount; i++) {
            TransTableItem item = context.items[i];
            Font font = item.getFont(0);
            if (font == null) {
                font = item.getFont();
            }
            gc.setFont(font);
            titleTextHeight = Math.max(gc.textExtent(item.strings[0]).y, titleTextHeight);
        }
        gc.dispose();

        // For example, imageSize 16, titleTextHeight 15 and extraRowSpacing 4 give 16 + 4 + 4 =
        // 24, and textVerticalIndent becomes (24 - 15) / 2 = 4.
        rowHeight = Math.max(imageSize, titleTextHeight) + 4 + extraRowSpacing;
        textVerticalIndent = (rowHeight-titleTextHeight) / 2;

        // calculate vertical scroller parameters
        int clientHeight = clientArea.height - verticalIndent;
        // Counts only whole rows that fit. A client height of 104 minus the 4-pixel indent leaves
        // 100, which with 24-pixel rows fits 4 rows, so 10 items need the bar.
        int clientRows = (int) Math.floor((double) clientHeight / (double) rowHeight);
        boolean needsVerticalBar = clientRows < context.itemCount;
        if (needsVerticalBar) {
            // Worked through with 10 rows of 24 and clientHeight 100: extents 241, thumb max(20,
            // 10000 / 241 = 41) = 41, track maximum 59, scale 141 / 59 ≈ 2.39 and absolute
            // overflow 141. A thumb position of 59 therefore maps to 141 pixels of content shift.
            scrollingExtents = rowHeight * context.itemCount + 1;
            scrollingThumb = Math.max(20, clientHeight * clientHeight / scrollingExtents);
            scrollingMaximum = clientHeight - scrollingThumb ;
            scrollingScale =  (double) (scrollingExtents - clientHeight) / (double) scrollingMaximum;
            scrollingAbsolute = scrollingExtents - clientHeight;
            // At the bottom, the shift snaps to the exact content overflow so truncating location
            // times scale cannot leave a gap.
            if (scrollingLocation >= scrollingMaximum) {
                table.context.verticalItemShift = scrollingAbsolute;
            }
            else {
                table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale); 
            }
        } else {
            // -1 marks that no scrolling is active. prepareViewable, renderScrollbar and
            // revealItem all test for it.
            scrollingExtents = -1;
            table.context.verticalItemShift = 0;
        }

        // lay out columns
        columnWidths = new int[context.columnCount];
        // The text column gets whatever width the image, spacing, indent and scrollbar leave. With
        // width 200, no bar and a 16-pixel image, that is 200 - 16 - 2 - 4 - 2 = 176, and the
        // image column then starts at 176 + 4 + 2 = 182.
        columnWidths[0] = clientArea.width - (needsVerticalBar ? (scrollThickness + scrollSpacing) : 0) - imageSize - columnSpacing - horizontalIndent - 2;
        columnWidths[1] = imageSize;

        this.columnOffsets = new Point[context.columnCount];
        this.columnOffsets[0] = new Point(horizontalIndent, 0);
        this.columnOffsets[1] = new Point(columnWidths[0] + horizontalIndent + columnSpacing, 0);

        // assign item geometry
        int yOffset = verticalIndent;
        for (int i = 0; i < context.itemCount; i++) {
            // assign up and down table items to the items
            TransTableItem item = context.table.getItem(i);

            // Links each item to its previous and next items. The first item gets a null up and
            // the last a null down.
            if (i > 0) {
                item.up = context.items[i - 1];
            }
            else {
                item.up = null;
            }

            if (i + 1 < context.itemCount) {
                item.down = context.items[i+1];
            }
            else {
                item.down = null;
            }

            // assign bounding boxes for columns
            item.overallBounds = new Rectangle(clientArea.x, clientArea.y + yOffset, clientArea.width - (needsVerticalBar ? (scrollThickness + scrollSpacing) : 0), rowHeight);
            Rectangle[] rectangles = new Rectangle[context.columnCount];
            // Builds per-column rectangles for at most three columns, using the offsets computed
            // above.
            for (int j = 0; j < context.columnCount && j < 3; j++) {
                rectangles[j] = new Rectangle(clientArea.x + columnOffsets[j].x, clientArea.y + columnOffsets[j].y + yOffset, columnWidths[j], rowHeight);
            }
            item.bounds = rectangles;

            // increase offset
            yOffset += rowHeight;
        }
    }

    public void setExtraRowSpacing(int extraRowSpacing) {
        this.extraRowSpacing = extraRowSpacing;
    }

    public int getExtraRowSpacing() {
        return extraRowSpacing;
    }

    /**
     * Draws every row that intersects the visible window, styling it as selected, hovered or
     * normal, then draws the scrollbar last so it sits on top of the rows.
     */
    public void render(GC gc, TransTableContext context) {
        if (context.itemCount <= 0) {
            return;
        }

        // get the table bounds
        Rectangle viewBounds = prepareViewable(context);

        // reset alpha
        int verticalShift = context.verticalItemShift;
        // Alpha may be left lowered by earlier drawing, and the normal-item branch never resets it
        // before setting its own value.
        gc.setAlpha(0xff);

        // draw items
        for (int i = 0; i < context.itemCount; i++) {
            // get the item and bounds
            TransTableItem item = context.items[i];
            Rectangle itemBounds = item.getBounds();

            // check if the item needs to be visible
            if (!itemBounds.intersects(viewBounds)) {
                continue;
            }

            // determine item render state
            gc.setClipping ((Rectangle) null);
            boolean selected = context.selectedIndex == i;
            boolean hover = context.hoveringIndex == i;
            boolean focused = context.table.isFocusControl();

            // draw selection for selected items
            if (selected) {
                // shade the area above and below the selection
                int tableHeight = context.table.getBounds().height;
                gc.setBackground(black);
                gc.setAlpha(0x04);
                // Faintly darkens the whole column strip above the selected row and, in the next
                // call, below it, leaving the selected row unshaded.
                gc.fillRectangle(itemBounds.x - 4, 0, itemBounds.width + 6, itemBounds.y - verticalShift + 1);
                gc.fillRectangle(itemBounds.x - 4, itemBounds.y - verticalShift + itemBounds.height - 1, itemBounds.width + 6, tableHeight);

                // draw lines
                gc.setForeground(white);
                gc.setAlpha(0xBE);
                gc.drawLine(itemBounds.x - 4, itemBounds.y - verticalShift + 1, itemBounds.x + itemBounds.width + 2, itemBounds.y - verticalShift + 1);
                gc.drawLine(itemBounds.x - 4, itemBounds.y - verticalShift + itemBounds.height - 1, itemBounds.x + itemBounds.width + 2, itemBounds.y - verticalShift + itemBounds.height - 1);

                gc.setAlpha(0x78);
                gc.drawLine(itemBounds.x - 4, itemBounds.y - verticalShift + 2, itemBounds.x + itemBounds.width + 2, itemBounds.y - verticalShift + 2);
                gc.drawLine(itemBounds.x - 4, itemBounds.y - verticalShift + itemBounds.height - 2, itemBounds.x + itemBounds.width + 2, itemBounds.y - verticalShift + itemBounds.height - 2);

                // The blue fill shows when the selected row is hovered, or when nothing is hovered
                // and the table has keyboard focus.
                if (hover || (context.hoveringIndex == -1 && focused)) {
                    gc.setBackground(lightBlue);
                    gc.setAlpha(0x50);
                    gc.fillRectangle(itemBounds.x - 4, itemBounds.y - verticalShift, itemBounds.width + 7, itemBounds.height);
                }

                gc.setForeground(black);
                gc.setAlpha(60);
                // Vertical lines at the right edge run from the top of the table to the selection
                // and from below it to the bottom, leaving the right side of the selected row
                // open.
                gc.drawLine(itemBounds.x + itemBounds.width + 2, 0, itemBounds.x + itemBounds.width + 2, itemBounds.y - verticalShift - 1);
                gc.drawLine(itemBounds.x + itemBounds.width + 2, itemBounds.y - verticalShift + itemBounds.height, itemBounds.x + itemBounds.width + 2, tableHeight);

                gc.setAlpha(0xbe);
                gc.drawLine(itemBounds.x - 4, itemBounds.y - verticalShift, itemBounds.x + itemBounds.width + 2, itemBounds.y - verticalShift);
                gc.drawLine(itemBounds.x - 4, itemBounds.y - verticalShift + itemBounds.height, itemBounds.x + itemBounds.width + 2, itemBounds.y - verticalShift + itemBounds.height);

                gc.setForeground(black);
                // Sets the alpha used for the text and image drawn below: fully opaque for enabled
                // items and faded for disabled ones.
                gc.setAlpha(item.enabled ? 0xff : 0x78);
            }

            // draw box for hovering items
            else if (hover) {
                // fill inside
                gc.setBackground(lightBlue);
                gc.setAlpha(60);
                gc.fillRoundRectangle(itemBounds.x - 2, itemBounds.y - verticalShift + 2, itemBounds.width+2, itemBounds.height-4, 6, 6);

                // draw border
                gc.setAlpha(60);
                gc.setForeground(black);
                gc.drawRoundRectangle(itemBounds.x-2, itemBounds.y - verticalShift + 2, itemBounds.width+2, itemBounds.height-4, 6, 6);

                // After the faint hover box, content is drawn fully opaque when enabled and at 120
                // when disabled.
                gc.setAlpha(item.enabled ? 255 : 120);
            }

            // draw normal item
            else {
                gc.setForeground(black);
                // Unselected and unhovered rows draw their content at a reduced alpha, fainter
                // still when disabled.
                gc.setAlpha(item.enabled ? 0xbe : 0x5a);
            }

            // draw column content
            gc.setClipping(item.overallBounds.x, item.overallBounds.y - verticalShift, item.overallBounds.width, item.overallBounds.height);
            // The GC font is saved here and restored after the columns, because the title may
            // switch fonts.
            Font font = gc.getFont();

            for (int column = 0; column < context.columnCount; column++) {
                // draw text, right-aligned in the column
                int startX = 0;
                if (column == 0) {
                    // Empty or null titles draw nothing. The font falls back from the column font
                    // to the item font and then to the table font.
                    if (item.strings[column] != null && item.strings[column].length() > 0) {
                        Font itemFont = item.getFont(column);
                        if (itemFont == null) {
                            itemFont = item.getFont();
                        }
                        if (itemFont == null) {
                            itemFont = context.table.getFont();
                        }
                        gc.setFont(itemFont);
	                    Point textPointSize = gc.textExtent(item.strings[column], SWT.TRANSPARENT);
	                    // Subtracting the measured width right-aligns the text. A 60-pixel title
	                    // in a 176-pixel column starting at x 4 is drawn at x 120.
	                    gc.drawText(item.strings[column], item.bounds[column].x + item.bounds[column].width - textPointSize.x, item.bounds[column].y + textVerticalIndent - verticalShift, true);
                    }
                }

                // draw image
                if (column == 1) {
                    if (item.images != null && item.images[column] != null) {
                        Rectangle imageSize = item.images[column].getBounds();
                        // Centres the image vertically. A 16-pixel image in a 24-pixel row is
                        // drawn (24 + 1 - 16) / 2 = 4 pixels below the row top.
                        gc.drawImage(item.images[column], item.bounds[column].x + startX, item.bounds[column].y + (item.bounds[column].height + 1 - imageSize.height) / 2 - verticalShift);
                        startX += imageSize.width;
                        startX += 2;
                    }
                }
            }

            gc.setFont(font);
        }

        // reset clip
        gc.setClipping ((Rectangle) null);

        // draw scrollbar if necessary
        renderScrollbar(gc, context);
    }

    /**
     * Returns the window of content currently on screen, in the same unscrolled coordinates as the
     * item bounds. It spans the whole table when no scrolling is active.
     */
    protected Rectangle prepareViewable(TransTableContext context) {
        Rectangle bounds = context.table.getBounds();
        Rectangle clientArea = context.table.getClientArea();
        Rectangle viewBounds;
        if (scrollingExtents >= 0) {
            // Uses the unsnapped shift location * scale, so at the bottom it can trail the snapped
            // verticalItemShift by under a pixel.
            viewBounds = new Rectangle(0, clientArea.y + (int) (scrollingLocation * scrollingScale), bounds.width, clientArea.height);
        }
        else {
            viewBounds = new Rectangle(0, 0, bounds.width, bounds.height);
        }
        return viewBounds;
    }

    /**
     * Paints the track and thumb at the right edge of the client area and clamps scrollingLocation
     * so the thumb stays within the track.
     */
    private void renderScrollbar(GC current, TransTableContext context) {
        // handle vertical scrollbar
        if (scrollingExtents == -1) {
            return;
        }

        // obtain dimensions
        Rectangle clientArea = context.table.getClientArea();
        int sbBoxHeight = clientArea.height;

        // Nothing is drawn when the client area has no height, or when its height exactly equals
        // the content extent.
        if (sbBoxHeight <= 0 || sbBoxHeight == scrollingExtents) {
            return;
        }

        // draw bounding box
        current.setAlpha(0x1e);
        current.setBackground(lightGray);
        current.fillRoundRectangle(clientArea.x + clientArea.width - scrollThickness, clientArea.y, scrollThickness, sbBoxHeight, scrollThickness, scrollThickness);

        // draw thumb
        current.setBackground(black);
        // The thumb is darker while the table has keyboard focus.
        if (context.table.isFocusControl()) {
            current.setAlpha(0x46);
        }
        else {
            current.setAlpha(0x1e);
        }

        // Writes the clamped value back, so a client area that has shrunk pulls the scroll
        // position back to a thumb position that still fits.
        scrollingLocation = Math.min(scrollingMaximum, Math.min(sbBoxHeight - scrollingThumb, scrollingLocation));
        scrollThumbLocation = new Rectangle(clientArea.x + clientArea.width - scrollThickness, (int) (clientArea.y + scrollingLocation), scrollThickness, scrollingThumb);
        current.fillRoundRectangle(scrollThumbLocation.x, scrollThumbLocation.y, scrollThumbLocation.width, scrollThumbLocation.height, scrollThickness, scrollThickness);
    }

    /**
     * Scrolls just enough to bring the item at index fully into view, then redraws. It does
     * nothing for -1 or when no scrollbar is active.
     */
    public void revealItem(int index) {
        if (index == -1 || scrollingExtents == -1) {
            return;
        }
        TransTableItem item = table.context.items[index];

        Rectangle tableBounds = table.context.table.getClientArea();
        // The top rowHeight + 3 pixels of the client area are excluded from the window an item
        // must fit into.
        int headerHeight = rowHeight + 3;
        tableBounds.y += headerHeight;
        tableBounds.height -= headerHeight;
        Rectangle viewableBounds = new Rectangle(tableBounds.x, tableBounds.y + (int) (scrollingLocation * scrollingScale), tableBounds.width, tableBounds.height);

        boolean needsScroll = false;
        Rectangle itemBounds = item.getBounds();

        // check to see if the element is shown in the table
        if (itemBounds.y < viewableBounds.y) {
            // Scrolls so the item's top aligns with the top of the reduced window, converting
            // pixels back to thumb units through the scale.
            scrollingLocation = ((double) itemBounds.y - tableBounds.y) / scrollingScale;
            needsScroll = true;
        }

        // check bottom
        if (itemBounds.y + itemBounds.height > viewableBounds.y + viewableBounds.height) {
            // Scrolls so the item's bottom meets the window bottom, plus one thumb unit. With
            // header 27, window height 77 and scale 2.39, an item ending at 148 gives 44 / 2.39 +
            // 1 ≈ 19.4, a shift of about 46 pixels. This check runs second, so it decides the
            // result when an item is taller than the window.
            scrollingLocation = ((double) itemBounds.y + itemBounds.height - tableBounds.y - tableBounds.height) / scrollingScale;
            scrollingLocation += 1;
            needsScroll = true;
        }

        if (needsScroll) {
            // Clamps the new position to the thumb track from 0 to scrollingMaximum before
            // converting it to a shift.
            if (scrollingLocation < 0) {
                scrollingLocation = 0;
            }
            if (scrollingLocation > scrollingMaximum) {
                scrollingLocation = scrollingMaximum;
            }

            // make sure to snap when we are at the bottom of the scrollbar
            if (scrollingLocation >= scrollingMaximum) {
                table.context.verticalItemShift = scrollingAbsolute;
            }
            else {
                table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
            }

            table.redraw();
        }
    }

    @Override
    protected void scrolled() {
        // make sure to snap when we are at the bottom of the scrollbar
        if (scrollingLocation >= scrollingMaximum) {
            table.context.verticalItemShift = scrollingAbsolute;
        }
        else {
            table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
        }

        table.redraw();
    }

    @Override
    public Point computeSize(TransTableContext context, int wHint, int hHint) {
        // measure the item texts
        GC gc = new GC(context.table);
        int textHeight = 1;
        // With no items this stays -1, so the width is one pixel less than the fixed parts and the
        // height is 12.
        int textWidth = -1;

        for (int i = 0; i < context.itemCount; i++) {
            TransTableItem item = context.items[i];
            // Titles are measured with the column-1 font when one is set, otherwise the item font.
            Font font = item.getFont(1);
            if (font == null) {
                font = item.getFont();
            }
            gc.setFont(font);

            Point textSize = gc.textExtent(item.strings[0]);
            textHeight = Math.max(textSize.y, textHeight);

            textWidth = Math.max(textSize.x, textWidth);
        }
        gc.dispose();

        int computedRowHeight = Math.max(imageSize, textHeight) + 4 + extraRowSpacing;

        return new Point(textWidth + imageSize + columnSpacing + horizontalIndent + 8, verticalIndent + context.itemCount * computedRowHeight + 8);
    }
}
