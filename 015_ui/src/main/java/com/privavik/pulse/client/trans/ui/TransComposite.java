/*
 * Paints the control's own backdrop when native transparency is not used. On paint it copies the
 * slice of the branding background image that lies under the control (unless the theme is flat),
 * then an optional rounded border, then lets a contributor draw on top. The offset between the
 * shell origin and this control places that slice, so the control blends with an image that spans
 * the shell. The paint listener is registered only when the platform lacks native transparency or
 * the caller requests double buffering.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class TransComposite extends TransCanvas implements ITransBackgroundContributorAware {

    /**
     * Native transparency is not available on Linux and on Mac OS X with Cocoa
     */
    private static final boolean NATIVE_TRANSPARENCY = 
        !"linux".equals(Platform.getOS()) && 
            (!"macosx".equals(Platform.getOS()) || !"cocoa".equals(Platform.getWS()));
    
    /**
     * Style used when the caller does not request double buffering: transparent where native
     * transparency exists, double buffered elsewhere.
     */
    private static final int SHELL_FLAGS = NATIVE_TRANSPARENCY ? 
            SWT.TRANSPARENT : SWT.DOUBLE_BUFFERED;
    
    protected final ITransBrandingProvider branding;
    private ITransBackgroundContributor backgroundContributor;
    private boolean drawBorder = false;
    private Color gray;
    private boolean flatTheme = true;

    public TransComposite(String name, ITransBrandingProvider branding,
            Composite parent) {
        this(name, branding, parent, 0);
    }

    public TransComposite(String name, ITransBrandingProvider branding,
            Composite parent, int style) {
        // Of the caller's style bits only DOUBLE_BUFFERED is read; the rest are dropped, so
        // SWT.BORDER on Windows still yields SWT.TRANSPARENT.
        super(name, parent, (style & SWT.DOUBLE_BUFFERED) != 0 ? SWT.DOUBLE_BUFFERED : SHELL_FLAGS);
        // A double-buffered control cannot use native transparency, so it paints its own backdrop
        // just as it does on platforms without it.
        if (!NATIVE_TRANSPARENCY || (style & SWT.DOUBLE_BUFFERED) != 0) {
            addPaintListener(new PaintListener() {
                public void paintControl(PaintEvent e) {
                    onPaint(e);
                }
            });
        }
        this.branding = branding;
        // Owned by this control and released in dispose.
        gray = new Color(getDisplay(), 90, 90, 90);
    }

    public TransComposite(String name,
            ITransBrandingProvider brandingProvider, Composite parent,
            boolean flatTheme) {
        this(name, brandingProvider, parent, 0);
        // Assigned after the delegated constructor has added the listener; the field is read only
        // at paint time, so the later value still applies.
        this.flatTheme  = flatTheme;
    }

    public TransComposite(String name,
            ITransBrandingProvider brandingProvider, Composite parent,
            int style, boolean flatTheme) {
        this(name, brandingProvider, parent, style);
        this.flatTheme  = flatTheme;
    }

    protected void onPaint(PaintEvent e) {
        Rectangle area = getBounds();

        //translate the origin of the top level composite relative to TransComposite
        Point p1 = getShell().toDisplay(0, 0);
        Point p2 = toDisplay(0, 0);
        // Example: shell origin at display (100,50) and control at (130,80) give offset (30,30),
        // so the image is sampled from (30,30).
        Point offset = new Point(p2.x - p1.x, p2.y - p1.y);

        if(!flatTheme) {
            Image background = branding.getBackgroundImage();
            if(background != null) {
                Rectangle bounds = background.getBounds();
                // Clips the copy to the image; an image 400 wide, offset 30 and control width 500
                // give a width of 370.
                area.width = Math.min(area.width, bounds.width - offset.x);
                area.height = Math.min(area.height, bounds.height - offset.y);

                // A control lying beyond the image edge gets a negative width or height, which
                // drawImage rejects; catching it lets the border and contributor still draw.
                try {
                    e.gc.drawImage(background,
                            offset.x, offset.y, area.width, area.height, 
                            0, 0, area.width, area.height);
                } catch (IllegalArgumentException ex) {
                    //mismatched dimensions, skip silently
                }
            }
        }

        if(drawBorder) {
            // The border is stronger (alpha 180) while the control has focus and fainter (90)
            // otherwise.
            e.gc.setAlpha(isFocusControl() ? 180 : 90);
            e.gc.setForeground(gray);
            // Uses the area that may have been clipped to the image above; the -1 keeps the right
            // and bottom edges inside the control.
            e.gc.drawRoundRectangle(0, 0, area.width - 1, area.height - 1, 6, 6);
        }
        
        if(backgroundContributor != null) {
            // Drawn last so the contributor's content sits above the image and border; it receives
            // the same possibly clipped area.
            backgroundContributor.drawBackground(e.gc, area);
        }
    }

    /**
     * Only stored; the change shows at the next paint.
     */
    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }

    public void setBackgroundContributor(ITransBackgroundContributor backgroundContributor) {
        this.backgroundContributor = backgroundContributor;
    }
    
    @Override
    public void dispose() {
        super.dispose();
        // The gray color is created by this control, so it is disposed here after the widget
        // itself.
        gray.dispose();
    }
}
