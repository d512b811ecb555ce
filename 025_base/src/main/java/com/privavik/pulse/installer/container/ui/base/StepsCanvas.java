/*
 * Paints the installer's step names as a vertical list on a canvas, with the current step
 * highlighted and later steps faded. The constructor resolves colors and alpha values from the
 * configuration context, falling back to built-in defaults. It registers a paint listener that
 * calls onPaint. In the flat theme, onPaint draws a fill color and a bottom logo; otherwise it
 * draws a slice of the branding background image. It then draws each step name twice: an offset
 * shadow, then the foreground text.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransCanvas;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.Key;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.IContextScope;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IStepsContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellBrandingKeys;
import com.privavik.pulse.installer.log.InstallLog;

import java.lang.reflect.Field;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Reads the step names and current step from the steps context each time it paints, so a redraw
 * after progress shows the new state.
 */
@ContextConsumer({IStepsContext.class})
public class StepsCanvas extends TransCanvas {

    private IShellBrandingContext branding;

    private IScopedContextProvider context;

    private IStepsContext steps;

    // Resolved once in the constructor and reused on every paint.
    private Color shadow, foreground, activeBackground, background;
    // Alpha defaults on the GC scale of 0 to 255; configuration may override each one, clamped
    // into that range.
    private int activeBackgroundAlpha = 100;
    private int shadowHasRunAlpha = 120;
    private int shadowToRunAlpha = 60;
    private int foregroundHasRunAlpha = 255;
    private int foregroundToRunAlpha = 100;

    public StepsCanvas(IShellBrandingContext branding,
            IScopedContextProvider context, Composite container,
            IContextScope scope) {
        // Double buffering presents the layered fill, shadow and text together rather than one
        // draw at a time.
        super(null, container, SWT.DOUBLE_BUFFERED);

        this.branding = branding;
        
        this.context = context;
        // Only the context reference is kept here; its step names and current index are read
        // inside onPaint.
        this.steps = this.context
                .getContext(IStepsContext.class);

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                onPaint(e);
            }
        });

        Display display = container.getDisplay();

        // These defaults are used only when a color key is absent or not given as three
        // components.
        Color white = new Color(display, 255, 255, 255);
        Color black = new Color(display, 0, 0, 0);
        Color grey = new Color(getDisplay(), 90, 90, 90);

        shadow = getOptionalColor(ShellBrandingKeys.STEPS_SHADOW_COLOR,
                white, display, ShellBrandingKeys.class);

        foreground = getOptionalColor(ShellBrandingKeys.STEPS_FOREGROUND_COLOR,
                black, display, ShellBrandingKeys.class);

        activeBackground = getOptionalColor(
                ShellBrandingKeys.STEPS_ACTIVE_BACKGROUND_COLOR,
                white, display, ShellBrandingKeys.class);

        background = getOptionalColor(ShellBrandingKeys.STEPS_BACKGROUND_COLOR,
                grey, display, ShellBrandingKeys.class);
        
        IConfigurationContext configuration = context
                .getContext(IConfigurationContext.class);

        // Each alpha key is optional, and a null value keeps the field default; for example, a
        // configured 300 becomes 255 and -5 becomes 0.
        Integer alpha = configuration
                .get(ShellBrandingKeys.STEPS_ACTIVE_BACKGROUND_ALPHA);
        if (alpha != null) {
            activeBackgroundAlpha = boundToByte(alpha);
        }

        alpha = configuration.get(ShellBrandingKeys.STEPS_SHADOW_HAS_RUN_ALPHA);
        if (alpha != null) {
            shadowHasRunAlpha = boundToByte(alpha);
        }

        alpha = configuration.get(ShellBrandingKeys.STEPS_SHADOW_TO_RUN_ALPHA);
        if (alpha != null) {
            shadowToRunAlpha = boundToByte(alpha);
        }

        alpha = configuration.get(ShellBrandingKeys.STEPS_FOREGROUND_HAS_RUN_ALPHA);
        if (alpha != null) {
            foregroundHasRunAlpha = boundToByte(alpha);
        }

        alpha = configuration.get(ShellBrandingKeys.STEPS_FOREGROUND_TO_RUN_ALPHA);
        if (alpha != null) {
            foregroundToRunAlpha = boundToByte(alpha);
        }
    }

    protected void onPaint(PaintEvent e) {
        // The setAlpha calls below rely on advanced graphics being on for the GC.
        e.gc.setAdvanced(true);

        Rectangle stepsBounds = branding.getStepsBounds();

        Image logoImage = null;
        Rectangle logoBounds = null;
        if (!branding.isFlatTheme()) {
            try {
                // Copies the part of the shared background image under the steps bounds. An
                // out-of-range source area raises IllegalArgumentException, which is swallowed and
                // leaves the area unpainted.
                e.gc.drawImage(branding.getBackgroundImage(), stepsBounds.x,
                        stepsBounds.y, stepsBounds.width, stepsBounds.height, 0,
                        0, stepsBounds.width, stepsBounds.height);
            } catch (IllegalArgumentException ex) {
            }
        } else {
            logoImage = branding.getLogoImage();
            if (logoImage != null) {
                logoBounds = logoImage.getBounds();

                try {
                    // The logo is drawn at its own size in the bottom-left corner: with a steps
                    // height of 400 and a logo height of 80, it starts at y = 320.
                    e.gc.drawImage(logoImage, logoBounds.x, logoBounds.y,
                            logoBounds.width, logoBounds.height, 0,
                            stepsBounds.height - logoBounds.height,
                            logoBounds.width, logoBounds.height);
                } catch (IllegalArgumentException ex) {
                }
            }
        }

        int indent = branding.getCommonIndent();
        int gap = 2;
        int border = 2;
        // Font height plus 1 plus a 2-pixel border above and below; a 15-pixel font gives 20, and
        // with the gap, rows start 22 pixels apart.
        int itemHeight = e.gc.getFontMetrics().getHeight() + 1 + border * 2;

        if (branding.isFlatTheme()) {
            e.gc.setBackground(background);

            Rectangle backgroundRect = stepsBounds;

            // The fill is painted after the logo, so shrinking it to end above the logo keeps the
            // logo from being covered.
            if (logoImage != null) {
                backgroundRect = new Rectangle(0, 0, stepsBounds.width,
                        stepsBounds.height - logoBounds.height);
            }

            e.gc.fillRectangle(backgroundRect);
        }

        // Starting border pixels above the indent places the text, drawn at y + border, exactly at
        // the indent.
        int y = indent - border;

        String[] stepNames = steps.getStepNames();
        int current = steps.currentStep();
        for (int i = 0; i < stepNames.length; i++) {
            // Only the current row gets the full-width highlight band, drawn beneath its text.
            if (i == current) {
                e.gc.setBackground(activeBackground);
                e.gc.setAlpha(activeBackgroundAlpha);
                e.gc.fillRectangle(0, y, stepsBounds.width, itemHeight);
            }

            e.gc.setForeground(shadow);
            // Steps up to and including the current one use the has-run alpha; later steps use the
            // to-run alpha.
            e.gc.setAlpha(i <= current ? shadowHasRunAlpha : shadowToRunAlpha);

            // The shadow is drawn first, one pixel up and left, so the foreground text lands on
            // top of it; the true flag leaves the background showing around the glyphs.
            e.gc.drawString(stepNames[i], indent - 1, y + border - 1, true);

            e.gc.setForeground(foreground);
            e.gc.setAlpha(i <= current ? foregroundHasRunAlpha : foregroundToRunAlpha);
            e.gc.drawString(stepNames[i], indent, y + border, true);

            y += itemHeight + gap;
        }
    }

    // Parses an "r,g,b" value such as "255, 128 ,0" by splitting on commas, trimming each part and
    // clamping it, so "300,0,0" gives 255,0,0. A missing value, or one without exactly three
    // parts, returns the supplied default unchanged. A non-numeric part throws
    // NumberFormatException out of this method.
    private Color getOptionalColor(TextKey key, Color defaultColor,
            Display display, Class<? extends ConsumedKeySet> keySet) {
        IConfigurationContext configuration = context
                .getContext(IConfigurationContext.class);

        String value = configuration.get(key);

        if (value == null) {
            return defaultColor;
        }

        String[] components = value.split(",");

        if (components.length != 3) {
            InstallLog
                    .sequence()
                    .log(Level.WARNING,
                            "Configuration key ["
                                    + getKeyName(key, keySet)
                                    + "] must be specified as <red>,<green>,<blue> but is specified as "
                                    + value);
            return defaultColor;
        }

        int[] colorComponents = new int[3];
        for (int i = 0; i < components.length; i++) {
            colorComponents[i] = boundToByte(Integer.parseInt(components[i]
                    .trim()));
        }

        return new Color(display, colorComponents[0], colorComponents[1],
                colorComponents[2]);
    }

    private int boundToByte(int v) {
        if (v < 0) {
            return 0;
        } else if (v > 255) {
            return 255;
        } else {
            return v;
        }
    }

    // Finds the key's display name by reading every public field of the key set and comparing each
    // value to the key by identity. The matching field's KeyMeta name is returned; fields raising
    // the two caught exceptions are skipped. If nothing matches, it returns "unknown".
    private String getKeyName(Key key, Class<? extends ConsumedKeySet> keySet) {
        Field[] fields = keySet.getFields();
        if (fields == null || fields.length <= 0) {
            return "unknown";
        }

        for (Field field : fields) {
            try {
                if (field.get(null) != key) {
                    continue;
                }

                return field.getAnnotation(KeyMeta.class).name();
            } catch (IllegalArgumentException ignore) {
            } catch (IllegalAccessException ignore) {
            }
        }

        return "unknown";
    }
}
