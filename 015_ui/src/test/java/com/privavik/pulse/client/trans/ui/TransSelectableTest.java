/*
 * Paints a TransSelectable tile that has a subtext, reads its private boldFont by reflection,
 * disposes the shell, and expects the font to be disposed with it.
 */
package com.privavik.pulse.client.trans.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class TransSelectableTest {

    @Test
    void disposingATileWithASubtextWithItsShellDisposesItsBoldFont() throws Exception {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        Image background = new Image(display, 140, 100);
        Image canvas = new Image(display, 140, 100);
        try {
            TransSelectableGroup group = new TransSelectableGroup(null, background, background, background,
                    new int[] { 0, 0 }, new int[] { 4, 40, 132, 30 }, new int[] { 4, 70, 132, 30 });
            TransSelectable tile = new TransSelectable("tile", group, shell);
            tile.setText("Title");
            tile.setSubtext("Subtext");
            GC gc = new GC(canvas);
            Event paint = new Event();
            paint.widget = tile;
            paint.gc = gc;
            // The tile is painted with its subtext set before the field is read.
            tile.doOnPaint(new PaintEvent(paint), tile.getClientArea());
            gc.dispose();
            // If the field were still null, bold would be null and the later isDisposed call would
            // throw.
            Field field = TransSelectable.class.getDeclaredField("boldFont");
            field.setAccessible(true);
            Font bold = (Font) field.get(tile);

            // Disposing the shell inside the try triggers the check. The second dispose in finally
            // does nothing, since SWT ignores dispose on a disposed widget.
            shell.dispose();
            assertTrue(bold.isDisposed());
        } finally {
            shell.dispose();
            background.dispose();
            canvas.dispose();
        }
    }
}
