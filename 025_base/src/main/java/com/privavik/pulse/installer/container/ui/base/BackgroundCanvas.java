/*
 * Paints a region of the branding's background image onto a double-buffered canvas, unscaled and
 * anchored at the top-left corner, unless a flat background was requested. The constructor hooks
 * onPaint as the paint listener, and subclasses choose which part of the image is drawn by
 * overriding getImageRegion.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransCanvas;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class BackgroundCanvas extends TransCanvas {

    protected IShellBrandingContext branding;
    private Boolean flatBackground;

    public BackgroundCanvas(IShellBrandingContext branding, Composite parent,
            Boolean flatBackground) {
        super(null, parent, SWT.DOUBLE_BUFFERED);
        this.branding = branding;
        this.flatBackground = flatBackground;
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                onPaint(e);
            }
        });
    }

    protected void onPaint(PaintEvent e) {
        if (branding.getBackgroundImage() != null && !flatBackground) {
            Rectangle size = getImageRegion();
            try {
                // The source rectangle is copied to (0,0) at the same size; SWT throws
                // IllegalArgumentException when that rectangle does not lie inside the image.
                e.gc.drawImage(branding.getBackgroundImage(), size.x, size.y,
                        size.width, size.height, 0, 0, size.width, size.height);
            } catch (IllegalArgumentException exception) {
                // painting failures are ignored
                return;
            }
        }
    }

    /**
     * Defaults to the whole image, so x and y are 0 and the full picture is drawn.
     */
    protected Rectangle getImageRegion() {
        return branding.getBackgroundImage().getBounds();
    }
}
