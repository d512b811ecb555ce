/*
 * A tile drawn from its group's images: a normal or hover background, a selection overlay, an
 * optional icon, a title and an optional subtext, at positions the group supplies. Mouse handling
 * follows the press, hover and dragging in or out, so a click counts only when released inside the
 * tile. What a click does depends on the group's mode: SELECTION marks this tile and tells the
 * group, BUTTON only tells the group, and MULTI_SELECTION toggles the tile and adds it to or
 * removes it from the group's selection. Painting caches a bold font and a lightened disabled
 * color, rebuilds each when its source changes, and disposes both with the widget. The preferred
 * size is always the size of the normal background image.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class TransSelectable extends TransLabel
{

	/**
	 * The constructor reads images, locations and branding from the group and registers the tile
	 * with it, so the group must be non-null there.
	 */
	protected TransSelectableGroup group;

	protected Image backgroundNormal;
	protected Image backgroundHover;
	protected Image selectionOverlay;

	protected boolean hovering = false;
	protected boolean selected = false;

	/**
	 * imageLoc is read as x and y; textLoc and subtextLoc as x, y, width and height by
	 * renderString.
	 */
	protected int[] imageLoc;
	protected int[] textLoc;
	protected int[] subtextLoc;

	protected String subtext;

	private Font boldFont;

	/**
	 * The font boldFont was derived from; compared by identity with getFont() so the bold copy is
	 * rebuilt only when the font object changes.
	 */
	private Font boldFontSource;

	private String notes;

	private Color disabledColor;

	/**
	 * The foreground color disabledColor was computed from, compared by identity to decide when to
	 * recompute.
	 */
	private Color disabledColorBase;

	private final class ModeMouseListener extends MouseAdapter implements
			MouseListener, MouseTrackListener, MouseMoveListener
	{

		/**
		 * clicked marks a press that still counts as a click, while clicking stays true as long as
		 * the button is held, inside the tile or not.
		 */
		private boolean clicked;
		private boolean clicking;

		public void mouseDown(MouseEvent e)
		{
			// Presses on a disabled tile are ignored, so no click can follow.
			if (isEnabled())
			{
				clicked = true;
				clicking = true;
			}
		}

		public void mouseUp(MouseEvent e)
		{
			// A click counts only if the pointer is still over the tile and the press was not
			// cancelled by leaving it.
			if (hovering && clicked)
			{
				if (group != null)
				{
					switch (group.getMode())
					{
						case SELECTION:
						{
							setSelected(true);
							group.setSelection(TransSelectable.this);
							break;
						}
						case BUTTON:
						{
							group.setSelection(TransSelectable.this);
							break;
						}
						case MULTI_SELECTION:
						{
							setSelected(!getSelected());
							if (getSelected())
							{
								group.addToSelection(TransSelectable.this);
							}
							else
							{
								group.removeFromSelection(TransSelectable.this);
							}
							break;
						}
					}
				}
				else
				{
					setSelected(true);
				}
				// clicked is reset only after a counted click, while clicking is cleared on every
				// release.
				clicked = false;
			}
			clicking = false;
		}

		public void mouseEnter(MouseEvent e)
		{
			setCursor(group.getHoverCursor());
			if (!hovering)
			{
				hovering = true;
				redraw();
			}
		}

		public void mouseExit(MouseEvent e)
		{
			setCursor(null);
			// Leaving cancels a pending click; mouseMove can restore it if the pointer comes back
			// while the button is still held.
			clicked = false;
			if (hovering)
			{
				hovering = false;
				redraw();
			}
		}

		public void mouseHover(MouseEvent e)
		{
		}

		public void mouseMove(MouseEvent e)
		{
			if (clicking)
			{
				// getBounds is relative to the parent while event coordinates are relative to the
				// tile, hence the move to the origin; e.g. a 100 by 60 tile at 40,10 then contains
				// 50,30 but not 120,30.
				Rectangle area = getBounds();
				area.x = 0;
				area.y = 0;
				if (!area.contains(e.x, e.y))
				{
					if (hovering)
					{
						setCursor(null);
						hovering = false;
						clicked = false;
						redraw();
					}
				}
				else
				// contains
				{
					if (clicking && !hovering)
					{
						setCursor(group.getHoverCursor());
						hovering = true;
						clicked = true;
						redraw();
					}
				}
			}
		}

	}

	public TransSelectable(String text, TransSelectableGroup group,
			Composite parent)
	{
		this(text, group, parent, true);
	}

	public TransSelectable(String text, TransSelectableGroup group,
			Composite parent, boolean wrapped)
	{
		super(text, group.getBranding(), parent, wrapped);
		this.group = group;

		backgroundNormal = group.getBackgroundNormal();
		backgroundHover = group.getBackgroundHover();
		selectionOverlay = group.getSelectionOverlay();

		imageLoc = group.getIconLocation();
		textLoc = group.getTitleLocation();
		subtextLoc = group.getSubtitleLocation();

		alignment = SWT.CENTER;

		group.addSelectable(this);

		setOverrideForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));

		ModeMouseListener modeMouseListener = new ModeMouseListener();
		addMouseListener(modeMouseListener);
		addMouseTrackListener(modeMouseListener);
		addMouseMoveListener(modeMouseListener);
		// The bold font and disabled color made while painting are released with the tile, also
		// when its parent is disposed.
		addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				if (boldFont != null)
					boldFont.dispose();
				if (disabledColor != null)
					disabledColor.dispose();
			}
		});
	}

	public void setSubtext(String subtext)
	{
		this.subtext = subtext;
	}

	public String getSubtext()
	{
		return subtext;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		redraw();
	}

	public boolean getSelected()
	{
		return selected;
	}

	protected void doOnPaint(PaintEvent event, Rectangle availableSpace)
	{
		//try advanced
		if (useAdvanced)
		{
			try
			{
				// Can throw where advanced graphics are unavailable; useAdvanced is then cleared,
				// so alpha dimming is skipped.
				event.gc.setAdvanced(true);
			}
			catch (Exception e)
			{
				useAdvanced = false;
			}
		}
		if (!isEnabled() && useAdvanced)
		{
			// Disabled tiles draw their images at 160 of 255 opacity; alpha is put back to 255
			// before the text.
			event.gc.setAlpha(160);
		}
		if (hovering)
			event.gc.drawImage(backgroundHover, 0, 0);
		else
			event.gc.drawImage(backgroundNormal, 0, 0);
		if (selected)
			event.gc.drawImage(selectionOverlay, 0, 0);
		if (image != null)
			event.gc.drawImage(image, imageLoc[0], imageLoc[1]);

		if (useAdvanced)
		{
			event.gc.setAlpha(255);
		}
		if (isEnabled()) {
			event.gc.setForeground(getForeground());
		} else {
			event.gc.setForeground(setupDisabledFont(getForeground()));
		}
		
		if (text != null)
		{
			// With a subtext, the title is drawn in bold with underlined set, then the subtext is
			// drawn in the normal font with underlined and dropEffect cleared.
			underlined = subtext != null;
			if (subtext != null)
			{
				if (boldFontSource != getFont())
				{
					if (boldFont != null)
						boldFont.dispose();
					// Only the first FontData entry is used to build the bold copy.
					FontData[] fontData = getFont().getFontData();
					boldFont = new Font(getFont().getDevice(),
							fontData[0].getName(), fontData[0].getHeight(),
							fontData[0].getStyle() | SWT.BOLD);
					boldFontSource = getFont();
				}
				event.gc.setFont(boldFont);
			}
			else
				event.gc.setFont(getFont());
			renderString(event.gc, text, textLoc);
		}
		if (subtext != null)
		{
			underlined = false;
			dropEffect = false;
			event.gc.setFont(getFont());
			renderString(event.gc, subtext, subtextLoc);
		}
	}

	/**
	 * Returns a color halfway between base and white, cached per base instance and disposing the
	 * previous one; e.g. 200,100,0 gives 227,177,127 with integer division.
	 */
	private Color setupDisabledFont(final Color base) {
		if (disabledColor == null || base != disabledColorBase) { 
			if (disabledColor != null) {
				disabledColor.dispose();
			}
			disabledColor = new Color(base.getDevice(), (base.getRed()+255) / 2, (base.getGreen()+255) / 2,(base.getBlue()+255) / 2);
			disabledColorBase = base;
		}
		return disabledColor;
	}

	protected void renderString(GC gc, String string, int[] loc)
	{
		Rectangle availableSpace = new Rectangle(loc[0], loc[1], loc[2], loc[3]);
		// Carriage returns are removed before splitting on newlines, so CRLF and LF text split the
		// same; the first pass only counts wrapped lines, as calculateLine returns the remaining
		// text or null when a line is done.
		String[] cleanLines = string.replace("\r", "").split("\n");
		org.eclipse.swt.graphics.Point endLocation = new org.eclipse.swt.graphics.Point(
				0, 0);

		int lines = 0;
		for (String line : cleanLines)
		{
			while (line != null)
			{
				line = calculateLine(gc, availableSpace, endLocation, line);
				lines++;
			}
		}

		if (lines > 1)
			availableSpace.y = availableSpace.y - 2;
		// at most two rendered lines in total
		int rounds = 0;
		render: for (String line : cleanLines)
		{
			line = cleanTrailing(line);
			while (line != null)
			{
				line = renderLine(gc, availableSpace, line);
				availableSpace.y = availableSpace.y
						- ("macosx".equals(Platform.getOS()) ? 2 : 3);
				if (++rounds >= 2)
					break render;
			}
		}
	}

	public org.eclipse.swt.graphics.Point computeSize(int wHint, int hHint)
	{
		// The hints are ignored.
		Rectangle r = backgroundNormal.getBounds();
		return new org.eclipse.swt.graphics.Point(r.width, r.height);
	}
	
	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Redraws so the disabled dimming and text color show at once.
		redraw();
	}
}
