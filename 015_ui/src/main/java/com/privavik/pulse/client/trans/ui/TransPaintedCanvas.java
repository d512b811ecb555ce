/*
 * Double-buffered canvas that paints a background and then lets a subclass paint its content. On
 * each paint it can copy the part of a shared branding image that lies under the canvas, measured
 * from the canvas's offset inside its shell. An optional contributor can then draw over that
 * background before doOnPaint runs with the client area.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public abstract class TransPaintedCanvas extends TransCanvas implements ITransBackgroundContributorAware {

    protected final ITransBrandingProvider branding;
    protected ITransBackgroundContributor backgroundContributor;
    /**
     * Defaults to true, which skips the branding image; only the five-argument constructor can
     * turn the image on.
     */
    protected boolean flatTheme = true;

    public TransPaintedCanvas(String name, ITransBrandingProvider branding, Composite parent, int style) {
        super(name, parent, style | SWT.DOUBLE_BUFFERED);
        this.branding = branding;
        this.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                onPaint(e);
            }
        });
    }

    public TransPaintedCanvas(String name, ITransBrandingProvider branding, Composite parent, int style, boolean flatTheme) {
        this(name, branding, parent, style);
        this.flatTheme = flatTheme;
    }

    private final void onPaint(PaintEvent e) {
        // Paint events can still arrive while the widget is being disposed; these are ignored.
        if (isDisposed()) {
            return;
        }
        drawTransparentBackground(getBounds(), e.gc);
        doOnPaint(e, getClientArea());
    }

    protected abstract void doOnPaint(PaintEvent e, Rectangle clientArea);

    protected void drawTransparentBackground(Rectangle boundsRelativeToShell, GC gc) {
        if (!flatTheme) {
            Image image = branding.getBackgroundImage();
            if (image != null && !image.isDisposed()) {
                Point shellOffset = getShell().toDisplay(0, 0);
                Point canvasOffset = toDisplay(0, 0);
                // The canvas's position inside the shell, found from the difference of the two
                // display points, picks which part of the image to copy.
                Point offset = new Point(canvasOffset.x - shellOffset.x, canvasOffset.y - shellOffset.y);
                Rectangle imageDimension = image.getBounds();
                // Width and height are cut so the copied area stays inside the image. This changes
                // the rectangle passed in, which the contributor then receives.
                boundsRelativeToShell.width = Math.min(boundsRelativeToShell.width, imageDimension.width - offset.x);
                boundsRelativeToShell.height = Math.min(boundsRelativeToShell.height, imageDimension.height - offset.y);
                try {
                    // drawImage rejects source rectangles that fall outside the image, for example
                    // when the canvas lies beyond the image's edge. In that case nothing is drawn.
                    gc.drawImage(image, offset.x, offset.y, boundsRelativeToShell.width, boundsRelativeToShell.height,
                            0, 0, boundsRelativeToShell.width, boundsRelativeToShell.height);
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        // The contributor draws even in flat mode, on top of any image already copied.
        if (backgroundContributor != null) {
            backgroundContributor.drawBackground(gc, boundsRelativeToShell);
        }
    }

    public final void setBackgroundContributor(ITransBackgroundContributor backgroundContributor) {
        this.backgroundContributor = backgroundContributor;
    }

    public final ITransBackgroundContributor getBackgroundContributor() {
        return backgroundContributor;
    }

}
