/*
 * Paints a label on a TransPaintedCanvas, drawing either an image at the top-left corner or text
 * that it splits into lines, word-wraps or crops to the client width, aligns, and can underline or
 * double with a white offset copy. doOnPaint picks image or text on each paint. renderText feeds
 * each source line through renderLine, or renderCroppedLine in crop mode, and each renderLine call
 * moves a shared bounds rectangle down by one line. computeSize repeats the same wrapping through
 * calculateLine without drawing. The static useAdvanced flag is shared by all instances and stays
 * off once advanced graphics fail.
 */
package com.privavik.pulse.client.trans.ui;

import com.privavik.pulse2.common.util.OSServices;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class TransLabel extends TransPaintedCanvas {

	/**
	 * Never null because setText rejects null, so renderText and computeSize can split it without
	 * a check.
	 */
	protected String text = "";

	/**
	 * When non-null it replaces the text in both painting and sizing; dispose leaves it alone.
	 */
	protected Image image = null;

	protected boolean dropEffect = false;

	/**
	 * Both colors are allocated per instance in the constructors and freed in dispose; white draws
	 * the shadow copy when dropEffect is on.
	 */
	protected final Color white;
	protected final Color black;
	protected boolean underlined = false;
	/**
	 * Only SWT.CENTER and SWT.RIGHT change the horizontal placement in renderLine; any other value
	 * draws from the left edge.
	 */
	protected int alignment = SWT.LEFT;
	/**
	 * When set, renderText draws each source line once, shortened with an ellipsis, and
	 * computeSize measures only the first line.
	 */
	private boolean cropping;
	/**
	 * Only SWT.CENTER has an effect; any other value keeps lines at the top.
	 */
	private int verticalAlignment = SWT.TOP;
	protected static boolean useAdvanced = false;

	static {
		// Platforms other than Windows start with advanced graphics on; on Windows the choice is
		// left to OSServices.isWindowsVistaOrLater().
		if (!Platform.OS_WIN32.equals(Platform.getOS())) {
			useAdvanced = true;
		} else {
			useAdvanced = OSServices.isWindowsVistaOrLater();
		}
	}

	public TransLabel(ITransBrandingProvider provider, Composite parent) {
		super("label", provider, parent, SWT.WRAP);
		white = new Color(parent.getDisplay(), 255, 255, 255);
		black = new Color(parent.getDisplay(), 0, 0, 0);
		setOverrideForeground(black);
	}

	public TransLabel(String id, ITransBrandingProvider provider,
			Composite parent) {
		super(id, provider, parent, SWT.WRAP);
		white = new Color(parent.getDisplay(), 255, 255, 255);
		black = new Color(parent.getDisplay(), 0, 0, 0);
		setOverrideForeground(black);
	}
	
	public TransLabel(ITransBrandingProvider provider,
			Composite parent, boolean isFlatThemeSelected) {
		// Runs the two-argument constructor first, then records the theme flag in the inherited
		// flatTheme field.
		this (provider,parent);
		setOverrideForeground(black);
		this.flatTheme = isFlatThemeSelected;

	}
	
	public TransLabel(String id, ITransBrandingProvider provider,
			Composite parent, boolean isFlatThemeSelected) {
		this (id,provider,parent);
		setOverrideForeground(black);
		this.flatTheme = isFlatThemeSelected;

	}
	
	public String getText() {
		return text;
	}

	public void setUnderlined(boolean underlined) {
		this.underlined = underlined;
	}

	/**
	 * The redraw is skipped once the widget is disposed, so setting text on a disposed label still
	 * just stores it.
	 */
	public void setText(String text) {
		if (text == null) {
			throw new IllegalArgumentException("text cannot be null");
		}
		this.text = text;
		if (!isDisposed()) {
			redraw();
		}
	}

	protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
		if (useAdvanced) {
			try {
				e.gc.setAdvanced(true);
			} catch (Exception ex) {
				// A failure turns advanced mode off for every label, so later paints and size
				// computations skip the attempt.
				useAdvanced = false;
			}
		}
		// Alpha 100 of 255 dims the whole label while it is disabled.
		e.gc.setAlpha(isEnabled() ? 0xff : 100);
		if (image != null) {
			drawImage(e);
		} else {
			renderText(e, clientArea);
		}
	}

	protected void renderText(PaintEvent e, Rectangle clientArea) {
		e.gc.setFont(getFont());
		e.gc.setForeground(getForeground());
		e.gc.setAntialias(SWT.ON);
		e.gc.setTextAntialias(SWT.ON);
		// A copy, because renderLine advances its y after each line and clientArea must stay as
		// given.
		Rectangle bounds = new Rectangle(clientArea.x, clientArea.y,
				clientArea.width, clientArea.height);
		// CRLF is folded first so it gives one break instead of an empty line; String.split also
		// drops trailing empty strings, so a final newline adds no height.
		String[] parts = text.replace("\r\n", "\n").split("[\n\r]");
		for (String line : parts) {

			line = cleanTrailing(line);
			// renderLine returns the unfitted remainder of a wrapped line, or null once all of it
			// has been drawn.
			while (line != null) {
				// in crop mode each line is drawn once, shortened to fit
				if (cropping) {
					renderCroppedLine(e.gc, bounds, line);
					break;
				}
				line = renderLine(e.gc, bounds, line);
			}
		}
	}

	/**
	 * Removes one character at a time until the text plus an ellipsis fits, keeping at least one
	 * character. Example: width 100, ellipsis 12, text 120 wide: the first pass drops a character
	 * because 120 > 100, and from then on each check is text width + 12 against 100. The line is
	 * drawn at the left of bounds whatever the alignment, and bounds.y is not advanced.
	 */
	private void renderCroppedLine(GC gc, Rectangle bounds, String line) {
		boolean extension = false;
		int ellipsisWidth = gc.textExtent("...").x;
		while (line.length() > 1
				&& gc.textExtent(line, SWT.TRANSPARENT).x
						+ (extension ? ellipsisWidth : 0) > bounds.width) {
			extension = true;
			line = line.substring(0, line.length() - 1);
		}
		if (extension) {
			line = line + "...";
		}
		gc.drawString(line, bounds.x, bounds.y, true);
	}

	protected void drawImage(PaintEvent e) {
		e.gc.drawImage(image, 0, 0);
	}

	/**
	 * Strips trailing spaces and tabs; an empty string comes back unchanged.
	 */
	protected String cleanTrailing(String line) {
		while (line.length() > 0 && line.endsWith("\t")
				|| line.endsWith(" ")) {
			line = line.substring(0, line.length() - 1);
		}
		return line;
	}

	/**
	 * Releases the two colors made in the constructor.
	 */
	public void dispose() {
		super.dispose();
		white.dispose();
		black.dispose();
	}

	/**
	 * Draws the longest prefix of line that fits bounds.width and returns the rest, trimmed, or
	 * null. The end is first moved back to the previous space; if no space remains, it restarts
	 * from the full length and drops one character at a time, stopping once the end index is two
	 * or less. Example: "alpha beta gamma" cuts before gamma, then before beta, until the prefix
	 * fits.
	 */
	protected String renderLine(GC gc, Rectangle bounds, String line) {
		int endIndex = line.length();
		Point extent = null;
		boolean flat = true;
		while (endIndex > 2
				&& bounds.width < (extent = gc.textExtent(
						line.substring(0, endIndex), SWT.DRAW_TRANSPARENT)).x) {
			if (flat) {
				endIndex = line.lastIndexOf(' ', endIndex - 1);
				if (endIndex == -1) {
					endIndex = line.length();
					flat = false;
				}
			} else {
				endIndex--;
			}
		}
		// Null only when the loop never measured, which happens for lines of two characters or
		// fewer.
		if (extent == null) {
			extent = gc.textExtent(line);
		}
		Rectangle lineBounds = bounds;
		// Example: width 200 and text 120 wide starts at x + 40 when centered and x + 80 when
		// right-aligned.
		if (alignment == SWT.CENTER) {
			lineBounds = new Rectangle(bounds.x
					+ ((bounds.width - extent.x) / 2), bounds.y,
					extent.x, bounds.height);
		} else if (alignment == SWT.RIGHT) {
			lineBounds = new Rectangle(bounds.x + bounds.width - extent.x,
					bounds.y, extent.x, bounds.height);
		}
		// Centers against the full client height from bounds.y: height 60 and a 16-pixel line
		// start at y + 22.
		if (verticalAlignment == SWT.CENTER) {
			lineBounds = new Rectangle(lineBounds.x, bounds.y
					+ ((bounds.height - extent.y) / 2), extent.x,
					bounds.height);
		}
		// The white copy is drawn first at alpha 160 and the foreground copy over it, one pixel
		// right and down; computeSize adds that pixel to its size.
		if (dropEffect) {
			gc.setForeground(white);
			if (useAdvanced) {
				gc.setAlpha(160);
			}
			String subString = line.substring(0, endIndex);
			gc.drawString(subString, lineBounds.x, lineBounds.y, true);
			if (underlined) {
				underlineText(gc, lineBounds, subString);
			}
			// Restores the widget foreground replaced by white so the main copy and later lines
			// use it.
			gc.setForeground(getForeground());
			if (useAdvanced) {
				gc.setAlpha(255);
			}
			gc.drawString(line.substring(0, endIndex), lineBounds.x + 1,
					lineBounds.y + 1, true);
			if (underlined) {
				Rectangle r = new Rectangle(lineBounds.x, lineBounds.y,
						lineBounds.width, lineBounds.height);
				r.x += 1;
				r.y += 1;
				underlineText(gc, r, subString);
			}
		} else {
			String subString = line.substring(0, endIndex);
			gc.drawString(subString, lineBounds.x, lineBounds.y, true);
			if (underlined) {
				underlineText(gc, lineBounds, subString);
			}
		}
		// Whitespace-only lines advance two thirds of a line height, so 15 pixels becomes 10.
		if (line.trim().length() == 0) {
			bounds.y += extent.y * 2 / 3;
		} else {
			bounds.y += extent.y;
		}
		if (line.length() != endIndex) {
			String restOfLine = line.substring(endIndex).trim();
			if (restOfLine.length() > 0) {
				return restOfLine;
			}
		}
		return null;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	/**
	 * With text 16 high and descent 4 the line lands at bounds.y + 14, spanning the measured text
	 * width.
	 */
	protected void underlineText(GC gc, Rectangle bounds, String subString) {
		Point extent = computeTextSize(gc, subString);
		FontMetrics fm = gc.getFontMetrics();
		int descent = fm.getDescent();
		int w = extent.x;
		int h = extent.y + 1;
		int y = bounds.y + h - descent + 1;
		gc.drawLine(bounds.x, y, bounds.x + w, y);
	}

	/**
	 * Measuring hook used by underlineText that subclasses can override.
	 */
	protected Point computeTextSize(GC gc, String subString) {
		return gc.textExtent(subString);
	}

	/**
	 * Runs the same wrap search as renderLine without drawing, adding the line height to
	 * targetBounds.y, two thirds for blank lines, and raising targetBounds.x to the widest
	 * measured prefix; returns the remainder or null. Wrapping changes must be made in both
	 * methods or measured and painted sizes drift apart.
	 */
	protected String calculateLine(GC gc, Rectangle bounds, Point targetBounds,
			String line) {
		int endIndex = line.length();
		Point extent = null;
		boolean flat = true;
		while (endIndex > 2
				&& bounds.width < (extent = gc.textExtent(
						line.substring(0, endIndex), SWT.DRAW_TRANSPARENT)).x) {
			if (flat) {
				endIndex = line.lastIndexOf(' ', endIndex - 1);
				if (endIndex == -1) {
					endIndex = line.length();
					flat = false;
				}
			} else {
				endIndex--;
			}
		}
		if (extent == null) {
			extent = gc.textExtent(line);
		}
		if (line.trim().length() == 0) {
			targetBounds.y += extent.y * 2 / 3;
		} else {
			targetBounds.y += extent.y;
		}
		targetBounds.x = Math.max(targetBounds.x, extent.x);
		if (line.length() != endIndex) {
			String restOfLine = line.substring(endIndex).trim();
			if (restOfLine.length() > 0) {
				return restOfLine;
			}
		}
		return null;
	}

	/**
	 * Ignores changed; both overloads compute the same size.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return computeSize(wHint, hHint);
	}

	public Point computeSize(int wHint, int hHint) {
		if (image != null) {
			Rectangle bounds = image.getBounds();
			return new Point(bounds.width, bounds.height);
		} else {
			// Only its width field is used, as the wrap width passed to calculateLine.
			Rectangle bounds = getBounds();
			Point maxBounds = new Point(0, 0);
			// A temporary GC set up like the paint GC so measurements match; finally disposes it
			// even if measuring throws.
			GC gc = new GC(this);
			if (useAdvanced) {
				try {
					gc.setAdvanced(true);
				} catch (Exception ex) {
					useAdvanced = false;
				}
			}
			gc.setAntialias(SWT.ON);
			gc.setTextAntialias(SWT.ON);
			gc.setFont(getFont());
			try {
				// Without a positive width hint lines never wrap, so the width is that of the
				// longest source line.
				if (wHint > 0) {
					bounds.width = wHint;
				} else {
					bounds.width = Integer.MAX_VALUE;
				}
				String[] parts = text.replace("\r\n", "\n").split("[\n\r]");
				// in crop mode only the first line is measured
				lines: for (String line : parts) {
					line = cleanTrailing(line);
					while (line != null) {
						line = calculateLine(gc, bounds, maxBounds, line);
						if (cropping) {
							break lines;
						}
					}
				}
			} finally {
				gc.dispose();
			}
			// One extra pixel for the shadow offset and one for the underline.
			if (dropEffect) {
				maxBounds.x += 1;
				maxBounds.y += 1;
			}
			if (underlined) {
				maxBounds.y += 1;
			}
			// In crop mode the hint is the exact width because painted text is shortened to fit;
			// otherwise the hint is only a minimum.
			if (cropping && wHint > 0) {
				maxBounds.x = wHint;
			} else if (wHint > 0) {
				maxBounds.x = Math.max(maxBounds.x, wHint);
			}
			if (hHint > 0) {
				maxBounds.y = Math.max(maxBounds.y, hHint);
			}
			return maxBounds;
		}
	}

	/**
	 * Like setText, the redraw is skipped on a disposed widget.
	 */
	public void setImage(Image image) {
		this.image = image;
		if (!isDisposed()) {
			redraw();
		}
	}

	public Image getImage() {
		return image;
	}

	public void setDropEffect(boolean dropEffect) {
		this.dropEffect = dropEffect;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Redraws so the alpha chosen in doOnPaint follows the new enabled state.
		redraw();
	}

	public void setCropEnabled(boolean enabled) {
		// Like setUnderlined, setDropEffect and the alignment setters, this only stores the flag,
		// which shows on the next paint or size computation.
		this.cropping = enabled;
	}
}
