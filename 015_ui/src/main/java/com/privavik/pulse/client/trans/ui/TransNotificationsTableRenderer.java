/*
 * Lays out and paints a custom-drawn list of notification rows, each holding a to-do entry, an
 * alert or a running progress monitor, with its own painted scrollbar. layout sizes the rows and
 * computes the inherited scrolling values (extents, thumb, maximum, scale, absolute shift).
 * render, prepareViewable, renderScrollbar, revealItem and scrolled all read those values, so
 * layout must run after any resize or change in item count. render skips rows outside the visible
 * region, draws the hover or selection frame, and hands each row to a painter for its data type.
 * That painter also sets the row's text, whether it can be selected, and its tooltip.
 */
package com.privavik.pulse.client.trans.ui;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import com.privavik.pulse.client.trans.ui.TransNotificationsTable.TransProgressMonitor;
import com.privavik.pulse.client.trans.ui.TransNotificationsTable.TransToDoItem;

public class TransNotificationsTableRenderer extends AbstractTransTableRenderer {

    /**
     * Set by layout and reused by revealItem, so it is zero until the first layout.
     */
    private int rowHeight;
    /**
     * Extra pixels added to every row height; render takes half above and half below the row's
     * content.
     */
    private int extraRowSpacing = 2;
    
    private Color blue;
    private Color darkRed;

    private Image warningImage;
    private Image errorImage;
    private Image infoImage;
    private Image workingImage;
    /**
     * Created lazily by layout as a bold copy of the table font two points larger; only the count
     * badge in renderToDo uses it.
     */
    private Font todoCountFont;
    
    /**
     * None of the images may be null once painting starts, since layout reads the warning icon's
     * height and each painter reads its icon's bounds.
     */
    protected TransNotificationsTableRenderer(Image warningImage, Image errorImage, 
            Image infoImage, Image workingImage) {
        super(37);
        this.warningImage = warningImage;
        this.errorImage = errorImage;
        this.infoImage = infoImage;
        this.workingImage = workingImage;
        blue = new Color(Display.getCurrent(), 58, 125, 173);
        darkRed = new Color(Display.getCurrent(), 90, 0, 0);
    }

    /**
     * Recomputes row height, the scrollbar values and each row's bounds from the current client
     * area and item count.
     */
    public void layout(TransTableContext context) {
        Rectangle area = context.table.getClientArea();
        GC gc = new GC(context.table);
        if (todoCountFont == null) {
            Font baseFont = context.table.getFont();
            FontData[] data = baseFont.getFontData();
            // Only the first FontData entry is used, and the font is built once, so a later change
            // of the table font does not change the badge font.
            todoCountFont = new Font(baseFont.getDevice(), data[0].getName(), data[0].getHeight() + 2, SWT.BOLD);
        }
        
        gc.setFont(context.table.getFont());
        
        // row height fits the warning icon or two lines of text, whichever is taller
        int lineHeight = gc.textExtent("Ay", SWT.TRANSPARENT).y;
        // For example, a 16-pixel icon and a 15-pixel line give max(16, 30) + 2 = 32 pixels per
        // row.
        this.rowHeight = Math.max(warningImage.getBounds().height, 2 * lineHeight) + extraRowSpacing;
        
        // The GC is only for measuring text and is released before any row is laid out.
        gc.dispose();
        
        /*
         * align and layout items internally
         */
        int top = 0;
        int max = area.height - top;
        
        // compute required size
        int itemsSize = rowHeight * context.itemCount;
        // Scrolling is needed only when whole rows do not fit: with a 200-pixel area and 32-pixel
        // rows, floor(6.25) = 6 rows fit, so seven items scroll and six do not.
        boolean scroll = (int) Math.floor((double) max / rowHeight) < context.itemCount;
        if (scroll) {
            /*
             * get shift and limit to the maximum extents
             */
            scrollingExtents = 1 + itemsSize;
            // Continuing with seven 40-pixel rows in 200 pixels: extents 281, thumb max(20, 40000
            // / 281) = 142, maximum 58, scale 81 / 58 ≈ 1.4, absolute shift 81.
            scrollingThumb = Math.max(20, max * max / scrollingExtents);
            scrollingMaximum = max - scrollingThumb;
            // The scale turns thumb travel into content pixels, so moving the thumb its full 58
            // pixels shifts the content by about 81.
            scrollingScale = (double) (scrollingExtents - max) / scrollingMaximum;                        
            scrollingAbsolute = scrollingExtents - max;
            // At or past the maximum, the exact absolute shift is used so truncation of location
            // times scale cannot leave the last row short.
            if (scrollingLocation >= scrollingMaximum) {
                table.context.verticalItemShift = scrollingAbsolute;
            } else {
                table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
            }
        } else {
            // mark table without scrolling
            scrollingExtents = -1;
            // An extents value of -1 is the "no scrollbar" flag that prepareViewable,
            // renderScrollbar and revealItem test.
            table.context.verticalItemShift = 0;
        }

        // Rows are stacked top to bottom in content coordinates without the scroll shift; render
        // subtracts the shift when it draws.
        for (int i = 0; i < context.itemCount; i++) {
            TransTableItem item = context.table.getItem(i);
            
            if (i > 0) {
                // The up and down links point to the neighbouring items; the first and last rows
                // get null.
                item.up = context.items[i - 1];
            } else {
                item.up = null;
            }
            if (i + 1 < context.itemCount) {
                item.down = context.items[i + 1];
            } else {
                item.down = null;
            }

            // When scrolling, each row leaves room at the right for the scrollbar and its spacing.
            item.overallBounds = new Rectangle(area.x, area.y + top, area.width
                    - (scroll ? scrollThickness + scrollSpacing : 0), rowHeight);
            top += rowHeight;
        }
    }
    
    /**
     * Takes effect at the next layout, because rowHeight is only computed there.
     */
    public void setExtraRowSpacing(int spacing) {
        this.extraRowSpacing = spacing;
    }
    
    public int getExtraRowSpacing() {
        return extraRowSpacing;
    }

    /**
     * Does nothing for an empty list; otherwise paints every row that meets the visible region and
     * then the scrollbar.
     */
    public void render(GC gc, TransTableContext context) {
        if (context.itemCount <= 0) {
            return;
        }
        // The visible region is in the same unshifted content coordinates as overallBounds, so
        // intersects compares like with like.
        Rectangle validRegion = prepareViewable(context);
        int shift = context.verticalItemShift;
        
        // use table font
        gc.setFont(context.table.getFont());
        gc.setAlpha(0xFF);
        
        for (int i = 0; i < context.itemCount; i++) {
            TransTableItem item = context.items[i];
            
            // skip if the item is not meant to be shown
            Rectangle bounds = item.overallBounds;
            if (!bounds.intersects(validRegion)) {
                continue;
            }
            
            // retrieve cell data
            Object data = item.getData();
            
            // start clean
            gc.setClipping((Rectangle) null);
            
            // check what to draw
            boolean hovering = context.hoveringIndex == i;
            // Only to-do rows show a selection frame; a hover frame can appear on any row.
            boolean selected = context.selectedIndex == i && data instanceof TransToDoItem;
            boolean drawRect = hovering || selected;
            
            if (drawRect) {
                // The fill and the outline both use alpha 60, and both reach 2 pixels further left
                // than the row.
                gc.setBackground(selected ? white : lightBlue);
                
                gc.setAlpha(60);
                gc.fillRoundRectangle(bounds.x - 2, bounds.y - shift, bounds.width + 2, 
                        bounds.height, 6, 6);
                
                gc.setAlpha(60);
                gc.setForeground(black);
                gc.drawRoundRectangle(bounds.x - 2, bounds.y - shift, bounds.width + 2, 
                        bounds.height, 6, 6);
            }
            
            gc.setAlpha(item.enabled ? 0xFF : 120);
            // Content is inset 2 pixels at the top plus half the extra spacing: with 32-pixel rows
            // and spacing 2, it starts 3 pixels down and is 28 pixels tall.
            Rectangle extents = new Rectangle(item.overallBounds.x, item.overallBounds.y - shift
                    + 2 + extraRowSpacing / 2, item.overallBounds.width - 2, item.overallBounds.height - 2 - extraRowSpacing);
            // Clipping limits only the width; vertically it covers the whole visible height.
            gc.setClipping(extents.x, 0, extents.width, validRegion.height);
            
            // Saved because renderToDo switches to the badge font.
            Font restoreFont = gc.getFont();
            
            // Rows holding any other data type get only the highlight and no content.
            if (data instanceof TransToDoItem) {
                TransToDoItem todo = (TransToDoItem) data;
                item.setText(todo.getMessage());
                item.selectable = true;
                renderToDo(gc, item, (TransToDoItem) data, extents, context);
            } else if (data instanceof TransAlertData) {
                TransAlertData alert = (TransAlertData) data;
                item.setText(alert.getMessage());
                item.selectable = false;
                renderAlert(gc, item, (TransAlertData) data, extents);
            } else if (data instanceof TransProgressMonitor) {
                TransProgressMonitor progress = (TransProgressMonitor) data;
                item.setText(progress.getText());
                item.selectable = false;
                renderProgress(gc, item, (TransProgressMonitor) data, extents);
            }
            
            gc.setFont(restoreFont);
        }
        // The clip is cleared so the scrollbar can paint at the right edge, outside the row
        // widths.
        gc.setClipping((Rectangle) null);
        
        renderScrollbar(gc, context);
    }

    /**
     * Draws the icon, the message in dark red and a faded sub-message beneath it, plus a round
     * count badge at the right edge when the count is positive.
     */
    private void renderToDo(GC gc, TransTableItem item, TransToDoItem todo, Rectangle bounds, TransTableContext context) {
        Image icon = todo.getImage();
        Rectangle metrics = icon.getBounds();
        int offset = 0;
        
        gc.setAlpha(0xFF);
        gc.drawImage(icon, bounds.x, bounds.y + ((bounds.height - metrics.height) / 2));
        offset += metrics.width + 2;
        
        gc.setAlpha(0xFF);
        gc.setForeground(darkRed);
        int titleHeight = gc.textExtent(todo.getMessage(), SWT.TRANSPARENT).y;
        // Centres two lines of text in the row: 28 pixels of height and a 15-pixel line give (28 -
        // 30) / 2 = -1.
        int textVAlign = (bounds.height - (titleHeight * 2)) / 2;
        renderCropped(gc, todo.getMessage(), bounds.x + offset, bounds.y + textVAlign, bounds.width - offset);
        
        gc.setAlpha(0x7F);
        gc.setForeground(black);
        // The second line starts one pixel above the bottom of the first line and is drawn at half
        // alpha.
        gc.drawString(todo.getSubMessage(), bounds.x + offset, bounds.y + textVAlign + 
                titleHeight - 1, true);
        
        // draw the count badge
        int count = todo.getNumber();
        if (count > 0) {
            String msg = String.valueOf(count);
            
            gc.setFont(todoCountFont);
            Point messageSize = gc.textExtent(msg, SWT.TRANSPARENT);
            FontMetrics fontMetrics = gc.getFontMetrics();
            // The height uses the ascent only, so the badge fits the digits rather than the
            // descent.
            messageSize.y = fontMetrics.getAscent();
            if (count >= 10) {
                // Counts of two or more digits get one extra pixel of width.
                messageSize.x++;
            }
            Point circleSize = new Point(messageSize.x + 8, messageSize.y + 8);
            // The width is never less than the height: a 7-by-12 digit becomes a 15-by-20 box,
            // widened to 20 by 20, which is a circle.
            circleSize.x = Math.max(circleSize.x, circleSize.y);
            
            // The badge sits 2 pixels in from the right edge, with its centre one pixel above the
            // row's middle.
            int roundX = bounds.x + bounds.width - circleSize.x - 2;
            int roundY = bounds.y + bounds.height / 2 - 1;
            
            Rectangle roundExtents = new Rectangle(roundX,
                    roundY - (circleSize.y / 2), circleSize.x, circleSize.y);

            gc.setAlpha(0xFF);
            gc.setBackground(blue);
            gc.fillOval(roundExtents.x, roundExtents.y, roundExtents.width, roundExtents.height);
            
            gc.setAlpha(60);
            gc.setBackground(black);
            gc.drawOval(roundExtents.x, roundExtents.y, roundExtents.width, roundExtents.height);
            
            int msgX = roundX + (circleSize.x - messageSize.x) / 2;
            Rectangle msgExtents = new Rectangle(msgX + 1,
                    roundY - (messageSize.y / 2) - fontMetrics.getLeading() - 2, 
                    messageSize.x, messageSize.y);

            // A dark copy one pixel down and to the right acts as a shadow under the white digits.
            gc.setAlpha(100);
            gc.setForeground(black);
            gc.drawString(msg, msgExtents.x + 1, msgExtents.y + 1, true);
            
            gc.setAlpha(0xFF);
            gc.setForeground(white);
            gc.drawString(msg, msgExtents.x, msgExtents.y, true);
            
            offset = msgX + (messageSize.x + 3);
            
            // Switches back to the table font so the following drawing does not use the badge
            // font.
            gc.setFont(context.table.getFont());
        }
        
        item.tooltip = todo.getTooltip();
    }

    private void renderAlert(GC gc, TransTableItem item, TransAlertData alert, Rectangle bounds) {
        Image icon;
        // An INFO alert that carries progress (zero or more) shows the working icon; any severity
        // not listed falls back to the info icon.
        switch (alert.getSeverity()) {
        case IStatus.INFO:
            icon = alert.getProgress() >= 0 ? workingImage : infoImage;
            break;

        case IStatus.WARNING:
            icon = warningImage;
            break;

        case IStatus.ERROR:
            icon = errorImage;
            break;

        default:
            icon = infoImage;
            break;
        }
        Rectangle metrics = icon.getBounds();
        int offset = 0;
        
        gc.setAlpha(0xFF);
        gc.drawImage(icon, bounds.x, bounds.y + ((bounds.height - metrics.height) / 2));
        offset += metrics.width + 2;
        
        gc.setAlpha(0xFF);
        gc.setForeground(black);
        int titleHeight = gc.textExtent(alert.getMessage(), SWT.TRANSPARENT).y;
        int textVAlign = (bounds.height - (titleHeight * 2)) / 2;
        renderCropped(gc, alert.getMessage(), bounds.x + offset, bounds.y + textVAlign, bounds.width - offset);
        
        StringBuffer tooltip = new StringBuffer();
        tooltip.append(alert.getMessage());
        
        // A progress of zero or more means a running task: a bar replaces the sub-message, and the
        // tooltip gets the percentage, start time and elapsed time.
        if (alert.getProgress() >= 0) {
            tooltip.append("\nCompleted: ");
            // The fraction is truncated, so 0.456 reads as 45%.
            tooltip.append(String.valueOf((int) (alert.getProgress() * 100)));
            tooltip.append('%');
            
            // The bar sits half a line below the bottom of the title line.
            renderProgressBar(gc, bounds, offset, textVAlign + titleHeight + titleHeight / 2 - 1, 
                    alert.getProgress());
            
            if (alert.getStarted() > 0) {
                tooltip.append("\nStarted at: ");
                tooltip.append(formatDate(new Date(alert.getStarted())));
            }
            long end = alert.getStopped();
            // With no stop time recorded, elapsed time runs up to the current moment.
            if (end <= 0) {
                end = System.currentTimeMillis();
            }
            tooltip.append("\nElapsed: ");
            tooltip.append(formatElapsed(end - alert.getStarted()));
        } else {
            gc.setAlpha(0x7F);
            gc.setForeground(black);
            gc.drawString(alert.getSubMessage(), bounds.x + offset, bounds.y + textVAlign + 
                    titleHeight - 1, true);
            
            if (alert.getStarted() > 0) {
                tooltip.append("\nOccurred at: ");
                tooltip.append(formatDate(new Date(alert.getStarted())));
            }
        }
        
        item.tooltip = tooltip.toString();
    }

    /**
     * Always uses the working icon and a progress bar; elapsed time in the tooltip runs up to now.
     */
    private void renderProgress(GC gc, TransTableItem item, TransProgressMonitor monitor, Rectangle bounds) {
        Image icon = workingImage;
        Rectangle metrics = icon.getBounds();
        int offset = 0;
        
        gc.setAlpha(0xFF);
        gc.drawImage(icon, bounds.x, bounds.y + ((bounds.height - metrics.height) / 2));
        offset += metrics.width + 2;
        
        gc.setAlpha(0xFF);
        gc.setForeground(black);
        int titleHeight = gc.textExtent(monitor.label, SWT.TRANSPARENT).y;
        int textVAlign = (bounds.height - (titleHeight * 2)) / 2;
        renderCropped(gc, monitor.label, bounds.x + offset, bounds.y + textVAlign, bounds.width - offset);
        
        // The fraction of work done, used both for the bar length and the tooltip percentage.
        double progress = monitor.worked / monitor.total;
        renderProgressBar(gc, bounds, offset, textVAlign + titleHeight + titleHeight / 2 - 1, 
                progress);
        
        StringBuffer tooltip = new StringBuffer();
        tooltip.append(monitor.getText());
        tooltip.append("\nCompleted: ");
        tooltip.append(String.valueOf((int) (progress * 100)));
        tooltip.append('%');
        tooltip.append("\nStarted at: ");
        tooltip.append(formatDate(new Date(monitor.startedAt)));
        
        long end = System.currentTimeMillis();
        tooltip.append("\nElapsed: ");
        tooltip.append(formatElapsed(end - monitor.startedAt));
        
        item.tooltip = tooltip.toString();
    }

    /**
     * Shows only the time when the date falls on today's day and year, and only the date
     * otherwise, both in the default locale's medium style.
     */
    private String formatDate(Date date) {
        Calendar created = Calendar.getInstance();
        Calendar item = Calendar.getInstance();
        item.setTime(date);
        
        if (created.get(Calendar.DAY_OF_YEAR) == item.get(Calendar.DAY_OF_YEAR) &&
                created.get(Calendar.YEAR) == item.get(Calendar.YEAR)) {
            // same day, use hours
            return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Turns milliseconds into "H:MM:SS", with a day count in front beyond one day: 90061000 ms
     * gives "1 days 1:01:01".
     */
    private String formatElapsed(long elapsed) {
        long seconds = elapsed / 1000;
        StringBuffer buffer = new StringBuffer();
        // Exactly 86400 seconds is not greater than one day, so it prints as "24:00:00".
        if (seconds > 24 * 3600) {
            long days = seconds / (24 * 3600);
            seconds = seconds - (days * 3600 * 24);
            buffer.append(String.valueOf(days));
            buffer.append(" days ");                
        }
        long hours = seconds / 3600;
        seconds = seconds - hours * 3600;
        long minutes = seconds / 60;
        seconds = seconds - minutes * 60;
        buffer.append(String.valueOf(hours));
        buffer.append(':');
        if (minutes < 10) {
            buffer.append('0');
        }
        buffer.append(String.valueOf(minutes));
        buffer.append(':');
        if (seconds < 10) {
            buffer.append('0');
        }
        buffer.append(seconds);
        return buffer.toString();
    }

    /**
     * Draws a rounded track from offset to the right edge, then fills it in blue in proportion to
     * progress, which is expected to be in the range 0 to 1.
     */
    void renderProgressBar(GC gc, Rectangle bounds, int offset, int progressY, double progress) { 
        // For a 300-pixel row with offset 20 and progress 0.5, the fill is (300 - 20 - 4) × 0.5 =
        // 138 pixels long.
        int progressSize = (int) ((bounds.width - offset - 4) * progress);
        
        // render background progress bar
        gc.setAlpha(50);
        gc.setForeground(black);
        gc.setLineWidth(6);
        gc.setLineCap(SWT.CAP_ROUND);
        // A wide dark stroke under a narrower white stroke leaves a thin border around the track.
        gc.drawLine(bounds.x + 2 + offset, bounds.y + progressY, 
                    bounds.x + bounds.width - 4, bounds.y + progressY);

        gc.setLineWidth(4);
        gc.setAlpha(180);
        gc.setForeground(white);
        gc.drawLine(bounds.x + 2 + offset, bounds.y + progressY, 
                bounds.x + bounds.width - 4, bounds.y + progressY);
        
        // render the actual progress bar
        if (progressSize >= 2) {
            gc.setForeground(blue);
            gc.setAlpha(0xFF);
            gc.drawLine(bounds.x + 2 + offset, bounds.y + progressY, 
                    bounds.x + offset + progressSize, bounds.y + progressY);
        }

        // restore defaults
        gc.setLineWidth(1);
    }

    /**
     * Returns the visible part of the content in unshifted content coordinates, so render can test
     * rows against it.
     */
    protected Rectangle prepareViewable(TransTableContext context) {
        Rectangle tableBounds = context.table.getBounds();
        Rectangle clientArea = context.table.getClientArea();
        
        Rectangle viewable;
        if (scrollingExtents >= 0) {
            // When scrolling, the window starts at the client top plus thumb position times scale,
            // and is as tall as the client area.
            viewable = new Rectangle(0, clientArea.y + (int) (scrollingLocation * scrollingScale),  
                    tableBounds.width, clientArea.height);
        } else {
            viewable = new Rectangle(0, 0, tableBounds.width, tableBounds.height);            
        }
        return viewable;
    }

    /**
     * Paints the faint track at the right edge and the thumb, which is darker while the table has
     * focus.
     */
    private void renderScrollbar(GC gc, TransTableContext context) {
        if (scrollingExtents == -1) {
            return; // no scrollbar
        }
        Rectangle clientArea = context.table.getClientArea();
        int max = clientArea.height;
        // Also skipped when the client area has no height, or when its height equals the content
        // extents.
        if (max <= 0 || max == scrollingExtents) {
            return; // no scroll required
        }
        
        // draw rounded rectangle on the right
        gc.setAlpha(30);
        gc.setBackground(lightGray);
        gc.fillRoundRectangle(clientArea.x + clientArea.width - scrollThickness, clientArea.y, scrollThickness, max, scrollThickness, scrollThickness);

        // draw the thumb
        gc.setBackground(black);
        if (context.table.isFocusControl()) {
            gc.setAlpha(70);
        } else {
            gc.setAlpha(30);
        }
        // Keeps the thumb from going past the bottom of the track; the clamped value is stored
        // back into scrollingLocation.
        scrollingLocation = Math.min(scrollingMaximum, Math.min(max - scrollingThumb, scrollingLocation));
        // The thumb rectangle is stored in a field, not just painted.
        scrollThumbLocation = new Rectangle(clientArea.x + clientArea.width - scrollThickness, 
                (int) (clientArea.y + scrollingLocation), scrollThickness, scrollingThumb);
        gc.fillRoundRectangle(scrollThumbLocation.x, scrollThumbLocation.y,
                scrollThumbLocation.width, scrollThumbLocation.height, scrollThickness, scrollThickness);
    }

    /**
     * Moves the thumb so that the row at idx lies in the visible window, then updates the shift
     * and redraws. It does nothing when idx is -1 or there is no scrollbar.
     */
    public void revealItem(int idx) {
        if (idx == -1 || scrollingExtents == -1) {
            return; //nothing to reveal
        }

        TransTableItem item = table.context.items[idx];
        /*
         * indent clientArea to the equivalent position of scroll offset
         */
        Rectangle clientArea = table.context.table.getClientArea();
        // The visible window is reduced by one row plus 3 pixels at the top before the row is
        // tested against it.
        int indentHeight = rowHeight + 3;
        clientArea.y += indentHeight;
        clientArea.height -= indentHeight;
        Rectangle indentedArea = new Rectangle(clientArea.x, clientArea.y + (int) (scrollingLocation * scrollingScale), clientArea.width, clientArea.height);

        /*
         * reveal item if needed
         */
        boolean shifted = false;
        Rectangle bounds = item.getBounds();
        if (bounds.y < indentedArea.y) {
            // A row above the window: the thumb position is chosen so that the row's top lines up
            // with the top of the reduced window.
            scrollingLocation = (bounds.y - clientArea.y) / scrollingScale;
            shifted = true;
        }
        if (bounds.y + bounds.height > indentedArea.y + indentedArea.height) {
            // A row below the window: its bottom is lined up with the window's bottom, and one
            // more pixel is added to make up for the fraction lost in rounding.
            scrollingLocation = (bounds.y + bounds.height - clientArea.y - clientArea.height) / scrollingScale;
            scrollingLocation += 1;
            shifted = true;
        }
        if (shifted) {
            // The position is clamped to the thumb's range before the shift is derived from it; at
            // the maximum, the exact absolute shift is used, as in layout.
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
     * Turns the current thumb position into the row shift, using the same rule as layout, and
     * repaints.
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
}
