/*
 * Paints TransDatePlot directly through doOnPaint onto an 800 x 200 image filled white, then
 * compares pixels. The date strip is located from the GC's font height, which paint returns: the
 * strip begins 4 + height rows above the bottom. One test checks that values well above zero keep
 * the grid out of the strip. The other checks that a plot with every line hidden paints the same
 * as a plot without entries everywhere above the strip.
 */
package com.privavik.pulse.client.trans.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class TransDatePlotTest {

    @Test
    void gridStaysAboveTheDateStripWhenValuesStartWellAboveZero() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        Image canvas = new Image(display, 800, 200);
        try {
            // Built without a branding provider.
            TransDatePlot plot = new TransDatePlot("plot", null, shell);
            Color red = display.getSystemColor(org.eclipse.swt.SWT.COLOR_RED);
            plot.setDataSets(new TransDatePlot.IDataSets() {
                public int getNumberOfEntries() { return 2; }
                public int getNumberOfLines() { return 1; }
                // Two entries, one day (86,400,000 ms) apart.
                public long getWhenOfEntry(int no) { return 1_000_000_000_000L + no * 86_400_000L; }
                // The lower value, 100, is well above zero, the case the test name describes.
                public int getValueOfEntry(int entryNo, int lineNo) { return entryNo == 0 ? 100 : 300; }
                public Color getColorForLine(int lineNo) { return red; }
            });
            int charHeight = paint(display, plot, canvas);

            // the date strip below the frame's bevel, away from the dates and the title
            ImageData data = canvas.getImageData();
            // The corner pixel serves as the background reference, compared as a raw ImageData
            // pixel value.
            int white = data.getPixel(0, 0);
            // With a 15 px font, rows 183 to 199 are checked.
            for (int y = 200 - 4 - charHeight + 2; y < 200; y++) {
                assertEquals(white, data.getPixel(240, y), "row " + y);
            }
        } finally {
            shell.dispose();
            canvas.dispose();
        }
    }

    @Test
    void hidingEveryLineDrawsThePlotAreaOfAPlotWithoutEntries() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        Image empty = new Image(display, 800, 200);
        Image hidden = new Image(display, 800, 200);
        try {
            Color red = display.getSystemColor(org.eclipse.swt.SWT.COLOR_RED);
            // A one-element array lets the anonymous data sets read an entry count the test
            // changes later.
            int[] entries = { 0 };
            TransDatePlot plot = new TransDatePlot("plot", null, shell);
            TransDatePlot.IDataSets dataSets = new TransDatePlot.IDataSets() {
                public int getNumberOfEntries() { return entries[0]; }
                public int getNumberOfLines() { return 1; }
                public long getWhenOfEntry(int no) { return 1_000_000_000_000L + no * 86_400_000L; }
                public int getValueOfEntry(int entryNo, int lineNo) { return entryNo == 0 ? 100 : 300; }
                public Color getColorForLine(int lineNo) { return red; }
            };
            plot.setDataSets(dataSets);
            // The reference: the plot painted with no entries.
            int charHeight = paint(display, plot, empty);
            entries[0] = 2;
            plot.setDataSets(dataSets);
            plot.setLineVisible(0, false);
            paint(display, plot, hidden);

            // everything above the date strip: the frame, its margin and the grid
            ImageData emptyData = empty.getImageData();
            ImageData hiddenData = hidden.getImageData();
            // With a 15 px font, rows 0 to 180 are compared across all 800 columns.
            for (int y = 0; y < 200 - 4 - charHeight; y++) {
                for (int x = 0; x < 800; x++) {
                    assertEquals(emptyData.getPixel(x, y), hiddenData.getPixel(x, y), x + "," + y);
                }
            }
        } finally {
            shell.dispose();
            empty.dispose();
            hidden.dispose();
        }
    }

    /**
     * Calls doOnPaint with a synthetic PaintEvent, so no event loop is needed. The GC is disposed
     * before the image data is read.
     */
    private static int paint(Display display, TransDatePlot plot, Image canvas) {
        GC gc = new GC(canvas);
        gc.setBackground(display.getSystemColor(org.eclipse.swt.SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, 800, 200);
        int charHeight = gc.getFontMetrics().getHeight();
        Event paint = new Event();
        paint.widget = plot;
        paint.gc = gc;
        plot.doOnPaint(new PaintEvent(paint), new Rectangle(0, 0, 800, 200));
        gc.dispose();
        return charHeight;
    }
}
