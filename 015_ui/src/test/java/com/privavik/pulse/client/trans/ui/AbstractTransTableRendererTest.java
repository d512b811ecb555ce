/*
 * Checks that TabItemRowRenderer.renderCropped returns false when the text must fit a column
 * narrower than an ellipsis, drawing on a 20 x 20 offscreen image.
 */
package com.privavik.pulse.client.trans.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class AbstractTransTableRendererTest {

    @Test
    void cropsTextIntoColumnNarrowerThanEllipsis() {
        Display display = Display.getDefault();
        Image image = new Image(display, 20, 20);
        GC gc = new GC(image);
        try {
            assertFalse(new TabItemRowRenderer(16).renderCropped(gc, "abcdefghij", 0, 0, 1));
        } finally {
            gc.dispose();
            image.dispose();
        }
    }
}
