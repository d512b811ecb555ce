/*
 * Static helpers that give SWT controls a consistent look over a branded background image. Font
 * and foreground come from the parent or the shell. For the handled control types other than
 * Combo, a listener samples the branding image under the control on each move or resize and sets
 * the average color as the background. The branding provider is found by walking up the parent
 * chain to the first control whose data holds one, as setBrandingParenting stores it. Colors
 * created here are disposed with their control or when they are replaced.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public final class TransCompatibility
{
	private TransCompatibility()
	{
		// no need / not allowed
	}
	
	/**
	 * Returns the average color of the branding image area under the control, or null when the
	 * control has no size, there is no usable image, or the control lies outside the image.
	 */
	public static RGB determineBackgroundColor(final ITransBrandingProvider branding, Control control)
	{
		Rectangle bounds = control.getBounds();
		
		if (bounds.width <= 0 || bounds.height <= 0) {
			return null;
		}
		
		Image backgroundImage = branding.getBackgroundImage();
		if (backgroundImage == null || backgroundImage.isDisposed()) {
			return null;
		}
		
		// The image is sampled at the control's offset from its shell's origin.
		Point panelOrigin = control.getShell().toDisplay(0, 0);
		final Point absoluteLocation = control.toDisplay(0, 0);
		Point realtiveLocation = new Point(absoluteLocation.x - panelOrigin.x, absoluteLocation.y - panelOrigin.y);
		
		Rectangle backgroundImageBounds = backgroundImage.getBounds();
		
		// The sample is clipped to the image: a 50-pixel-wide control at x 180 over a
		// 200-pixel-wide image samples 20 columns.
		bounds.width = Math.min(bounds.width, backgroundImageBounds.width - realtiveLocation.x);
		bounds.height = Math.min(bounds.height, backgroundImageBounds.height - realtiveLocation.y);
		
		if (bounds.width <= 0 || bounds.height <= 0) {
			return null;
		}

		int[] pixelsBuffer = new int[bounds.width];
		ImageData imageData = backgroundImage.getImageData();

		// Channel sums are long so large areas cannot overflow; each pixel value is read as red,
		// green and blue in bits 16-23, 8-15 and 0-7.
		long ra = 0;
		long ga = 0;
		long ba = 0;
		
		for (int y = 0; y < bounds.height; y++)
		{
			imageData.getPixels(realtiveLocation.x, realtiveLocation.y + y, bounds.width, pixelsBuffer, 0);
			for(int pixel : pixelsBuffer)
			{
				int r = (pixel >> 16) & 0x0ff;
				int g = (pixel >>  8) & 0x0ff;
				int b = pixel & 0x0ff;
				
				ba += b;
				ra += r;
				ga += g;
			}
		}
		
		// Integer division truncates the average: two pixels with red 100 and 201 give 150.
		ra /= bounds.width * bounds.height;
		ga /= bounds.width * bounds.height;
		ba /= bounds.width * bounds.height;
		
		return new RGB((int)ra, (int)ga, (int)ba);	
	}

	public static void setBrandingParenting(Control control, ITransBrandingProvider branding)
	{
		// Stores the branding as the control's data, replacing any data set before, so
		// findBranding can reach it from this control or its descendants.
		control.setData(branding);
	}
	
	/**
	 * Set up the font and track the background color.
	 * @param control target control
	 */
	public static void setupControl(Control control)
	{
		setupControl(control, true, true);
	}

	/**
	 * Returns a new Color that is disposed when the control is disposed, so its lifetime follows
	 * the control.
	 */
	public static Color getManagedColor(final Control control, int r, int g, int b)
	{
		final Color color = new Color(control.getDisplay(), r, g, b);
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				color.dispose();
			}
		});
		return color;
	}
	
	public static Color getForeGroundColor(Control control)
	{
		return control.getForeground();
	}

	public static void setControlEnabled(Control control, Color disabledColor, Color enabledColor, boolean enabled)
	{
		control.setEnabled(enabled);
		// The foreground is swapped only on Mac OS X and only when both colors are given;
		// elsewhere only the enabled state changes.
		if (disabledColor != null && enabledColor != null && "macosx".equals(Platform.getOS()))
		{
			if (enabled)
			{
				control.setForeground(enabledColor);
			} else
			{
				control.setForeground(disabledColor);
			}
		}
	}

	/**
	 * Set up the font and optionally, track the background color and take
	 * over the shell's foreground color.
	 * @param control target control
	 * @param trackBackground true, if background color has to be tracked
	 * 							(not done on Mac OS X).
	 * @param isTransparent true, if the shell's foreground color is applied
	 * 							to the control.
	 */
	public static void setupControl(Control control, boolean trackBackground, boolean isTransparent)
	{
		// Control types not listed here are left unchanged.
		if (control instanceof Text || 
				control instanceof Button || 
				control instanceof DateTime || 
				control instanceof Spinner || 
				control instanceof Combo || 
				control instanceof CCombo)
		{
			control.setFont(control.getParent().getFont());
			
			if (isTransparent)
			{
				control.setForeground(control.getShell().getForeground());
			}
			
			// Combo gets only font and foreground, with no branding lookup and no background
			// tracking.
			if (control instanceof Combo)
			{
				return;
			}

			final ITransBrandingProvider branding = findBranding(control);
			if (branding == null)
			{
				// Every other handled type needs a branding provider, and without one this throws
				// instead of skipping background tracking.
				throw new IllegalStateException("Branding must be set on the control or it's parent to allow correct background color determination");				
			}
			
			// Tracking reacts only to move and resize events, so the background is first set by
			// the next such event after this call.
			if (trackBackground && !"macosx".equals(Platform.getOS()))
			{
				UpdateBackgroundColorListener listener = new UpdateBackgroundColorListener(branding);
				control.addControlListener(listener);
				control.addDisposeListener(listener);
			}
		}
	}
	
	private static ITransBrandingProvider findBranding(Control control) {
		// The nearest provider wins, starting at the control itself and going up through its
		// parents.
		while(control != null) {
			Object data = control.getData();
			if (data instanceof ITransBrandingProvider)
				return (ITransBrandingProvider)data;
			control = control.getParent();
		}
		
		return null;
	}

	private final static class UpdateBackgroundColorListener implements ControlListener, DisposeListener
	{
		/**
		 * Remembers the last applied color so an unchanged average does not allocate a new Color.
		 */
		RGB previousColor = null;
		Color lastCreated = null;
		ITransBrandingProvider branding;
		
		UpdateBackgroundColorListener(ITransBrandingProvider branding)
		{
			this.branding = branding;
		}
		
		public void controlMoved(ControlEvent e)
		{
			updateWidgetColor(e);
		}
		
		public void controlResized(ControlEvent e)
		{
			updateWidgetColor(e);
		}
		
		protected void updateWidgetColor(ControlEvent e)
		{
			Control control = ((Control)e.widget);
			
			RGB pixelColor = determineBackgroundColor(branding, control);
			if (pixelColor == null)
			{
				return;
			}
			
			if (previousColor == null || !previousColor.equals(pixelColor))
			{				
				previousColor = pixelColor;
				
				Color c = new Color(control.getDisplay(), pixelColor);
				// The new color is set before the old one is disposed, so the control never holds
				// a disposed color.
				control.setBackground(c);
				
				if (lastCreated != null)
				{
					lastCreated.dispose();
				}
				
				lastCreated = c;
			}
		}

		public void widgetDisposed(DisposeEvent e)
		{
			// Releases the last color created when the control is disposed.
			if (lastCreated != null)
				lastCreated.dispose();
		}
		
	}
	
}
