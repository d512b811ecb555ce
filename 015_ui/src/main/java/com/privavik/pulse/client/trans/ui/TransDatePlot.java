/*
 * Draws a line chart of integer values over dates, plotting each line of an IDataSets source as
 * connected segments across its entries, with a framed grid, value labels, date labels and a hover
 * readout. setDataSets and setLineVisible recompute the shared bounds (xMin, xMax, yMin, yMax,
 * range, domain) from the visible lines and then request a redraw. doOnPaint lays out the plot
 * area from those bounds and stores it in plotArea for the mouse listener. The listener stores the
 * hovered pixel in plotPoint and redraws, and the next paint turns that pixel back into a date and
 * a value. The toGraph and toAxis methods are inverse linear maps between data values and pixels
 * inside a rectangle.
 */
package com.privavik.pulse.client.trans.ui;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class TransDatePlot extends TransPaintedCanvas {

    /**
     * Source of entries; null means nothing is plotted and hovering is switched off.
     */
    private IDataSets dataSets;
    // bounds of the plot
    private long xMin;
    private long xMax;
    private int yMin;
    private int yMax;
    // data spans on the x and y axis
    private long range;
    private int domain;
    /**
     * All three colors and the cursor are created by this widget and freed in dispose.
     */
    private Color darkGray = new Color(getDisplay(), 60, 60, 60);
    private Color white;
    private Color black = new Color(getDisplay(), 0, 0, 0);
    /**
     * One flag per line of dataSets. It is reset to all true only when the line count changes, so
     * hidden lines stay hidden across setDataSets calls that keep the same count.
     */
    private boolean[] visibleLines;
    /**
     * Plot rectangle from the last paint, used by the mouse listener for hit testing; null until a
     * paint with data has happened.
     */
    private Rectangle plotArea;
    /**
     * Last hovered pixel inside plotArea, or null when the pointer is not over the plot.
     */
    private Point plotPoint;
    private Cursor crosshair;

    public TransDatePlot(String name, ITransBrandingProvider branding,
            Composite parent) {
        super(name, branding, parent, SWT.NONE);
        white = new Color(getDisplay(), 255, 255, 255);
        crosshair = new Cursor(getDisplay(), SWT.CURSOR_CROSS);
        // One object handles both events so that mouse exit can clear the hover state that mouse
        // move sets.
        PlotMouseListener mouseListener = new PlotMouseListener();
        addMouseMoveListener(mouseListener);
        addMouseTrackListener(mouseListener);
    }

    @Override
    public void dispose() {
        // Each resource is nulled after disposal, so a second dispose call skips it.
        super.dispose();
        if (darkGray != null) {
            darkGray.dispose();
            darkGray = null;
        }
        if (white != null) {
            white.dispose();
            white = null;
        }
        if (black != null) {
            black.dispose();
            black = null;
        }
        if (crosshair != null) {
            crosshair.dispose();
            crosshair = null;
        }
    }

    @Override
    protected void doOnPaint(PaintEvent e, Rectangle area) {
        GC gc = e.gc;
        // Clearing plotArea keeps the mouse listener from setting a hover point until data is
        // plotted again.
        if (dataSets == null) {
            plotArea = null;
            plotPoint = null;
            setCursor(null);
            return;
        }
        // Foreground, advanced mode and antialias are restored in finally even if drawing throws;
        // alpha and background are left as set.
        Color originalForeground = gc.getForeground();
        boolean originalAdvanced = gc.getAdvanced();
        int originalAntialias = gc.getAntialias();
        try {
            gc.setAdvanced(true);
            gc.setAntialias(SWT.ON);
            gc.setLineWidth(1);

            // Must run before getDateLabelArea, which takes the strip below this rectangle.
            plotArea = getPlotArea(area, gc);
            Rectangle dateArea = getDateLabelArea(area, plotArea);
            drawAxis(gc, plotArea);
            drawDateLabel(gc, dateArea);
            drawDataSets(gc, plotArea);
            // The readout needs at least two entries; with a single entry range is 0 and the mouse
            // listener never sets plotPoint.
            if (plotPoint != null && dataSets != null && hasValues()
                    && dataSets.getNumberOfEntries() > 1) {
                // Example: plotArea x 50 and width 200, a range of 10 days and the pointer at x
                // 150 give xMin plus 5 days.
                long dateX = toAxisX(plotPoint.x, plotArea);
                int valueY = toAxisY(plotPoint.y, plotArea);
                DateFormat df = SimpleDateFormat
                        .getDateInstance(SimpleDateFormat.SHORT);
                String labelText = df.format(new Date(dateX)) + " - "
                        + MessageFormat.format("{0,number}", valueY);
                Point ext = gc.textExtent(labelText, SWT.DRAW_TRANSPARENT);
                // The box is centred in the date strip, 8 px wider than the text and placed 2 px
                // above the strip's bottom; it is drawn after drawDateLabel, so it covers the
                // centre of the date strip.
                Rectangle textArea = new Rectangle(
                        dateArea.x + (dateArea.width - ext.x) / 2 - 4, dateArea.y
                                + dateArea.height - ext.y - 2, ext.x + 8,
                        ext.y + 2);
                
                // Three layers: a translucent white fill, a faint dark outline and opaque black
                // text.
                gc.setAlpha(80);
                gc.setBackground(white);
                gc.setForeground(white);
                gc.fillRoundRectangle(textArea.x, textArea.y, textArea.width,
                        textArea.height, 8, 8);
                
                gc.setAlpha(40);
                gc.setForeground(darkGray);
                gc.drawRoundRectangle(textArea.x, textArea.y,
                        textArea.width - 1, textArea.height - 1, 8, 8);
                
                gc.setAlpha(255);
                gc.setForeground(black);
                gc.drawText(labelText, textArea.x + 3, textArea.y + 1, true);
            }
        } finally {
            gc.setForeground(originalForeground);
            gc.setAdvanced(originalAdvanced);
            gc.setAntialias(originalAntialias);
        }
    }

    private void drawDateLabel(GC gc, Rectangle area) {
        // center
        final String dateTitle = "Trend of Usage";
        Point dateExt = gc.textExtent(dateTitle, SWT.DRAW_TRANSPARENT);
        int dateX = area.x + area.width / 2 - dateExt.x / 2;
        int dateY = area.y + area.height - dateExt.y;
        // Fewer than two entries give no date span to show, so only the title is drawn.
        if (dataSets == null || dataSets.getNumberOfEntries() < 2) {
            // no data - center only
            title(gc, dateTitle, dateX, dateY);
            return;
        } 
        // date range display
        if (plotPoint == null) {
            // no hovering - center too
            title(gc, dateTitle, dateX, dateY);
        }
        
        // left
        DateFormat df = SimpleDateFormat
                .getDateInstance(SimpleDateFormat.SHORT);
        // A timestamp at or before the epoch is shown as "?/?" instead of a date.
        String leftDate = xMin > 0 ? df.format(new Date(xMin)) : "?/?";
        Point leftExt = gc.textExtent(leftDate, SWT.DRAW_TRANSPARENT);
        title(gc, leftDate, area.x + 1, dateY);

        // right
        String rightDate = xMax > 0 ? df.format(new Date(xMax)) : "?/?";
        Point rightExt = gc.textExtent(rightDate, SWT.DRAW_TRANSPARENT);
        // Right-aligned so the text ends one pixel past the strip's right edge.
        title(gc, rightDate, area.x + area.width - rightExt.x + 1, dateY);
    }

    /**
     * Draws a translucent white copy, then the dark copy one pixel up and left, so the light copy
     * shows as a shadow below and right; the gc keeps alpha 255 and the dark foreground
     * afterwards.
     */
    protected void title(GC gc, String message, int x, int y) {
        gc.setAlpha(190);
        gc.setForeground(white);
        gc.drawText(message, x, y, true);
        x -= 1;
        y -= 1;
        gc.setAlpha(255);
        gc.setForeground(darkGray);
        gc.drawText(message, x, y, true);
    }

    private Rectangle getDateLabelArea(Rectangle area, Rectangle plotArea) {
        // The strip fills the height left below the plot area and matches its width.
        return new Rectangle(plotArea.x, plotArea.y + plotArea.height,
                plotArea.width, area.height - plotArea.height);
    }

    /**
     * The frame is drawn twice, faint white lines one pixel outside and dark lines on the edge,
     * for an embossed look; the grid follows.
     */
    private void drawAxis(GC gc, Rectangle plotArea) {
        gc.setAlpha(64);
        gc.setForeground(white);
        // bottom
        gc.drawLine(plotArea.x, plotArea.y + plotArea.height + 1, plotArea.x
                + plotArea.width + 1, plotArea.y + plotArea.height + 1);
        // right
        gc.drawLine(plotArea.x + plotArea.width + 1, plotArea.y, plotArea.x
                + plotArea.width + 1, plotArea.y + plotArea.height + 1);
        // left
        gc.drawLine(plotArea.x - 1, plotArea.y + plotArea.height, plotArea.x
                - 1, plotArea.y);
        
        gc.setForeground(darkGray);
        // bottom
        gc.drawLine(plotArea.x, plotArea.y + plotArea.height, plotArea.x
                + plotArea.width, plotArea.y + plotArea.height);
        // right
        gc.drawLine(plotArea.x + plotArea.width, plotArea.y, plotArea.x
                + plotArea.width, plotArea.y + plotArea.height);
        // left
        gc.drawLine(plotArea.x, plotArea.y, plotArea.x, plotArea.y
                + plotArea.height);

        gc.setAlpha(30);
        gc.setForeground(darkGray);

        // horizontal grid
        int charHeight = gc.getFontMetrics().getHeight();
        int charWidth = gc.getFontMetrics().getAverageCharWidth();
        // at most 15 grid lines; every second one is labelled
        int maxY = toAxisY(0, plotArea);
        // Small maxima get one line per unit. With no entries or no visible line, 15 empty lines
        // are drawn.
        int maxLines = maxY < 15 && hasValues() ? maxY : 15;
        if (hasValues()) {
            // For example, maxY 300 with 15 lines gives a step of 20. The outer max keeps the step
            // at least 1 when maxY is 0. Lines start at the first step at or above yMin, the
            // bottom edge.
            int lineStep = Math.max(1, maxY / Math.max(1, maxLines));
            // Example: yMin 35 and step 20 give a first line at (35 + 19) / 20 * 20 = 40.
            for (int i = (yMin + lineStep - 1) / lineStep * lineStep; i <= maxY; i += lineStep) {
                int y = toGraphY(i, plotArea);
                // Only even values above zero get a line that reaches 6 px past the left edge and
                // a label; the other lines are faint and span the plot width only.
                if (hasValues() && i % 2 == 0 && i > 0) {
                    gc.setAlpha(50);
                    gc.drawLine(plotArea.x - 6, y, plotArea.x + plotArea.width,
                            y);
                    // The line at maxY is drawn but gets no label.
                    if (i != maxY) {
                        String value = convertValue(i);
                        gc.setAlpha(255);
                        // Right-aligned by average character width so the label ends 8 px left of
                        // the plot, and centred vertically on its line.
                        gc.drawText(value, plotArea.x - 8 - charWidth
                                * value.length(), y - charHeight / 2, true);
                    }
                } else {
                    gc.setAlpha(30);
                    gc.drawLine(plotArea.x, y, plotArea.x + plotArea.width, y);
                }
            }
        } else {
            // Example: a height of 310 gives a step of 20 and a start 10 px below the top, so the
            // spare pixels go above the first line.
            int step = plotArea.height / maxLines;
            int start = plotArea.y + plotArea.height - maxLines * step;
            for (int i = 0; i < maxLines; i++) {
                int y = start + i * step;
                gc.setAlpha(30);
                gc.drawLine(plotArea.x, y, plotArea.x + plotArea.width, y);
            }
        }
    }

    /**
     * Callers must have checked dataSets for null first. With every line hidden yMax keeps its
     * sentinel, and the plot is drawn as one without entries.
     */
    private boolean hasValues() {
        // True when there are entries and at least one visible line set yMax.
        if (dataSets.getNumberOfEntries() > 0 && yMax != Integer.MIN_VALUE) {
            return true;
        }

        return false;
    }

    /**
     * 2,500,000 gives "2.5m" and 1,500 gives "1.5k", while 1,000 stays "1000"; String.format uses
     * the default locale, so the decimal separator can differ.
     */
    private String convertValue(int i) {
        String value = "" + i;
        if (i >= 1000000) {
            value = "" + String.format("%.1f", new Float(i/1000000.0)) + "m";
        } else if (i > 1000) {
            value = "" + String.format("%.1f", new Float(i/1000.0)) + "k";
        }
        
        return value;
    }

    private Rectangle getPlotArea(Rectangle area, GC gc) {
        int charHeight = gc.getFontMetrics().getHeight();
        int charWidth = gc.getFontMetrics().getAverageCharWidth();
        int maxY = toAxisY(0, area);
        // The digit count of the largest value plus two sets the left margin in average character
        // widths; maxY 1200 gives 6 widths. It is computed on the whole area before the plot area
        // exists.
        int yLabelWidth = hasValues() ? ("" + maxY).length() + 2 : 2;
        // Leaves one text line plus 4 px at the bottom for the date labels.
        return new Rectangle(area.x + 4 + charWidth * yLabelWidth, area.y,
                area.width - 5 - charWidth * yLabelWidth, area.height - 4
                        - charHeight);

    }

    private void drawDataSets(GC gc, Rectangle plotArea) {
        // Each visible line is first drawn one pixel down and right in translucent white as a
        // shadow, then drawn over in its own color.
        Rectangle shadowArea = new Rectangle(plotArea.x + 1, plotArea.y + 1,
                plotArea.width, plotArea.height);
        for (int i = 0; i < dataSets.getNumberOfLines(); i++) {
            // Relies on visibleLines having one flag per line, which setDataSets keeps in step
            // with the line count.
            if (visibleLines[i]) {
                gc.setAlpha(64);
                gc.setForeground(white);
                drawDataSet(i, gc, shadowArea);
                gc.setAlpha(255);
                gc.setForeground(dataSets.getColorForLine(i));
                drawDataSet(i, gc, plotArea);
            }
        }
    }

    private void drawDataSet(int dataSetNo, GC gc, Rectangle area) {
        // Entries are joined in index order, not sorted by date; a single entry draws no segment.
        long prevDate = -1;
        int prevValue = -1;
        for (int i = 0; i < dataSets.getNumberOfEntries(); i++) {
            long date = dataSets.getWhenOfEntry(i);
            int value = dataSets.getValueOfEntry(i, dataSetNo);
            if (prevDate != -1) {
                gc.drawLine(toGraphX(prevDate, area),
                        toGraphY(prevValue, area), toGraphX(date, area),
                        toGraphY(value, area));
            }
            prevDate = date;
            prevValue = value;
        }
    }

    private long toAxisX(int x, Rectangle area) {
        // Inverse of toGraphX; the product is computed in long before the division.
        return xMin + range * (x - area.x) / area.width;
    }

    private int toGraphX(long axisX, Rectangle area) {
        // A range of 0, from one entry or identical dates, puts every point on the left edge.
        // Example: x 50, width 200, xMin 0, range 1000 and axisX 250 give 50 + 50 = 100.
        return area.x + (range == 0 ? 0 : (int) (area.width * (axisX - xMin) / range));
    }

    private int toAxisY(int y, Rectangle area) {
        // Measures from the bottom edge, which maps to yMin, up to the top, which maps to yMin +
        // domain (yMax). Example: height 100, y 25 px below the top, yMin 0 and domain 200 give
        // 150.
        return yMin + domain * (area.height + area.y - y) / area.height;
    }

    private int toGraphY(int axisY, Rectangle area) {
        // Measures down from yMax: yMax 220, domain 200, height 100 and axisY 120 give area.y +
        // 50.
        return area.y + (domain == 0 ? 0 : area.height * (yMax - axisY) / domain);
    }

    /**
     * Accepts null, which resets the bounds to their sentinels and clears the chart.
     */
    public void setDataSets(IDataSets dataSets) {
        this.dataSets = dataSets;
        if (dataSets != null) {
            if (visibleLines == null
                    || visibleLines.length != dataSets.getNumberOfLines()) {
                visibleLines = new boolean[dataSets.getNumberOfLines()];
                for (int i = 0; i < visibleLines.length; i++) {
                    visibleLines[i] = true;
                }
            }
        }
        // The bounds must be recomputed before the redraw because painting reads them.
        calculateRangeAndDomain();
        redraw();
    }

    private void calculateRangeAndDomain() {
        // These sentinels stay in place when there is no data; yMin and yMax also when every line
        // is hidden.
        xMin = Long.MAX_VALUE;
        xMax = Long.MIN_VALUE;
        yMin = Integer.MAX_VALUE;
        yMax = Integer.MIN_VALUE;
        if (dataSets == null) {
            return;
        }
        for (int i = 0; i < dataSets.getNumberOfEntries(); i++) {
            long date = dataSets.getWhenOfEntry(i);
            if (date < xMin) {
                xMin = date;
            }
            if (date > xMax) {
                xMax = date;
            }
            for (int j = 0; j < dataSets.getNumberOfLines(); j++) {
                if (visibleLines[j]) {
                    int value = dataSets.getValueOfEntry(i, j);
                    if (value < yMin) {
                        yMin = value;
                    }
                    if (value > yMax) {
                        yMax = value;
                    }
                }
            }
        }
        // range and domain come from the raw extremes; y is then padded by 10% of domain on each
        // side and yMin is clamped at 0. Example: 100..300 gives domain 200, padding 20, bounds
        // 80..320 and domain 240; a domain under 10 gets no padding through integer division.
        range = xMax - xMin;
        domain = yMax - yMin;
        yMax += 10 * domain / 100;
        yMin -= 10 * domain / 100;
        if(yMin < 0) {
            yMin = 0;
        }
        domain = yMax - yMin;
    }

    public void setLineVisible(int i, boolean visible) {
        // i must be below the line count; the recalculation lets hidden lines stop stretching the
        // y axis.
        visibleLines[i] = visible;
        calculateRangeAndDomain();
        redraw();
    }

    public boolean isLineVisible(int i) {
        return visibleLines[i];
    }

    /**
     * Entries are indexed from 0; each has a millisecond timestamp, passed to Date, and one value
     * per line.
     */
    public interface IDataSets {
        public int getNumberOfEntries();

        public int getNumberOfLines();

        public long getWhenOfEntry(int no);

        public int getValueOfEntry(int entryNo, int lineNo);

        public Color getColorForLine(int lineNo);
    }

    private class PlotMouseListener implements MouseMoveListener, MouseTrackListener {

        public void mouseEnter(MouseEvent e) {
            // do nothing
        }

        public void mouseExit(MouseEvent e) {
            // Clears the hover state only when it is set, so an exit without hovering causes no
            // redraw.
            if (plotPoint != null) {
                plotPoint = null;
                setCursor(null);
                redraw();
            }
        }

        public void mouseHover(MouseEvent e) {
            // do nothing
        }

        public void mouseMove(MouseEvent e) {
            if (plotArea == null)
                return;
            // Hover is accepted only inside the plot and with a nonzero spread on both axes.
            if (plotArea.contains(e.x, e.y) && range > 0 && domain > 0) {
                plotPoint = new Point(e.x, e.y);
                // The cursor is set once, but every move redraws so the readout follows the
                // pointer.
                if(getCursor() == null) {
                    setCursor(crosshair);
                }
                redraw();
            } else {
                if (plotPoint != null) {
                    plotPoint = null;
                    setCursor(null);
                    redraw();
                }
            }
        }
    }
}
