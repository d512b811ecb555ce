/*
 * Draws CTabFolder tabs as rounded outlines with light-gray borders and translucent white
 * highlight lines, over a background painted by an optional contributor. The constructor sets the
 * folder to a tab height of 26, simple style, and its parent's font. computeSize widens tab items
 * by 8 pixels. draw paints nothing for the header and background, hands the min, max and chevron
 * buttons to the default renderer, frames the body, and paints each tab item itself. The four
 * colors are created at construction and released in dispose.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolderRenderer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class TransTabFolderRenderer extends CTabFolderRenderer {

	/**
	 * Diameter of the rounded tab corners; the tab height is CURVE + 8 = 26.
	 */
	private final static int CURVE = 18;

	protected final ITransBrandingProvider branding;
	protected ITransBackgroundContributor backgroundContributor;

	/**
	 * Display.getCurrent returns a display only on the UI thread, so the renderer must be
	 * constructed there.
	 */
	protected Color white = new Color(Display.getCurrent(), 255, 255,
			255);
	protected Color black = new Color(Display.getCurrent(), 0, 0, 0);
	protected Color lightBlue = new Color(Display.getCurrent(), 180,
			180, 255);
	protected Color lightGray = new Color(Display.getCurrent(), 160,
			160, 160);

	public TransTabFolderRenderer(CTabFolder parent,
			ITransBrandingProvider branding,
			ITransBackgroundContributor backgroundContributor) {
		this(parent, branding);
		this.backgroundContributor = backgroundContributor;
	}

	public TransTabFolderRenderer(CTabFolder parent,
			ITransBrandingProvider branding) {
		super(parent);

		this.branding = branding;

		parent.setTabHeight(CURVE+8);
		parent.setSimple(true);
		parent.setFont(parent.getParent().getFont());
	}

	// part size
	@Override
	protected Point computeSize(int part, int state, GC gc, int wHint,
			int hHint) {
		// Buttons and the header keep the default size. Other parts, including tab items, are
		// measured with antialiasing turned on, the same settings used when drawing them.
		switch (part) {
		case CTabFolderRenderer.PART_MAX_BUTTON:
		case CTabFolderRenderer.PART_CLOSE_BUTTON:
		case CTabFolderRenderer.PART_CHEVRON_BUTTON:
		case CTabFolderRenderer.PART_MIN_BUTTON:
		case CTabFolderRenderer.PART_HEADER:
			return super.computeSize(part, state, gc, wHint, hHint);
		default:
			gc.setAdvanced(true);
			gc.setTextAntialias(SWT.ON);
			gc.setAntialias(SWT.ON);
			
			Point result = super.computeSize(part, state, gc, wHint, hHint);
			// Adds 8 pixels of width, so a 60-pixel tab becomes 68 pixels wide; the text is drawn
			// 8 pixels in from the left.
			result.x = result.x + 8;
			return result;
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected void draw(int part, int state, Rectangle bounds, GC gc) {

		final int PAD = 2;

		switch (part) {
		// Nothing is painted for these parts.
		case CTabFolderRenderer.PART_HEADER:
		case CTabFolderRenderer.PART_BACKGROUND:
			break;

		case CTabFolderRenderer.PART_MIN_BUTTON:
		case CTabFolderRenderer.PART_MAX_BUTTON:
		case CTabFolderRenderer.PART_CHEVRON_BUTTON:
			super.draw(part, state, bounds, gc);
			break;

		case CTabFolderRenderer.PART_BODY: {
			// The contributor paints behind the body before the frame is drawn.
			drawTransparentBackground(bounds, gc);

			gc.setAdvanced(true);
			gc.setTextAntialias(SWT.ON);
			gc.setAntialias(SWT.ON);
			Point size = new Point(bounds.width, bounds.height);

			int topOffset = 0;

			int leftMargin = PAD-1;
			int rightMargin = PAD;
			int bottomMargin = PAD;

			// The frame starts below the tab strip, so no top edge is drawn; the tabs' bottom
			// lines close it.
			int topMargin = parent.getTabHeight();

			// For a 200 by 150 body: x1 = 1, x2 = 198, y1 = 26 and y2 = 148.
			int x1 = topOffset+leftMargin;
			int x2 = size.x - rightMargin;
			int y1 = topMargin; // miss the taller top border
			int y2 = size.y - bottomMargin;

			// border
			gc.setForeground(lightGray);
			gc.setAlpha(160);
			gc.drawLine(x1, y1, x1, y2);
			gc.drawLine(x2, y1, x2, y2);
			gc.drawLine(x1 + 1, y2, x2 - 1, y2);

			// shadow
			gc.setForeground(white);
			// The white lines one pixel inside the gray ones form the highlight.
			gc.setAlpha(60);
			gc.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
			gc.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
			gc.drawLine(x1 + 2, y2 - 1, x2 - 2, y2 - 1);

			break;
		}
		// Any other part value is a tab item index.
		default:
		
		// draw item
			Rectangle overlappedBounds = bounds;
			
			// for the last tab, the clip extends to the right edge of the folder
			boolean lastTab = part == parent.getItemCount()-1;
			if ( lastTab ) {
				// The last tab's clip runs to the folder's right edge minus 1. A folder 400 wide
				// with the tab at x = 300 gives width 99, so the baseline reaches the edge.
				overlappedBounds = new Rectangle(bounds.x, bounds.y, parent.getBounds().width-bounds.x-1, bounds.height);
			} else {
				// One extra pixel lets adjacent tabs' lines meet.
				overlappedBounds = new Rectangle(bounds.x, bounds.y, bounds.width+1, bounds.height);
			}
			gc.setClipping(overlappedBounds);

			// A selected tab draws its baseline only from its right edge onward, leaving a gap
			// under itself so it joins the body.
			if ((state & SWT.SELECTED) != 0) {
				gc.setForeground(lightGray);
				gc.setAlpha(160);
				gc.drawLine(bounds.x+bounds.width-2, bounds.y + bounds.height - 2, bounds.x+overlappedBounds.width+3,
						bounds.y + bounds.height - 2);
				// shadow
				if (part == 0) {
					gc.drawLine(bounds.x + 1, bounds.y + bounds.height - 1, bounds.x + 1, bounds.y + bounds.height
							- 1);
				}
				gc.setForeground(white);
				gc.setAlpha(60);
				gc.drawLine(bounds.x+bounds.width-1, bounds.y + bounds.height - 1, bounds.x+overlappedBounds.width+1,
						bounds.y + bounds.height - 1);
			} else {
				// border
				gc.setForeground(lightGray);
				gc.setAlpha(160);
				// Unselected tabs draw the baseline across their whole width; the first tab starts
				// one pixel in.
				if (part == 0) {
					gc.drawLine(bounds.x + 1, bounds.y + bounds.height - 2, bounds.x + overlappedBounds.width,
							bounds.y + bounds.height - 2);
					gc.drawLine(bounds.x + 1, bounds.y + bounds.height - 1, bounds.x + 1, bounds.y + bounds.height
							- 1);
				} else {
					gc.drawLine(bounds.x, bounds.y + bounds.height - 2, bounds.x + overlappedBounds.width + 1,
							bounds.y + bounds.height - 2);
				}
					
				if(lastTab){
					gc.drawLine(bounds.x + overlappedBounds.width, bounds.y + bounds.height - 1,
							bounds.x + overlappedBounds.width, bounds.y + bounds.height - 1);
				}

				// shadow
				gc.setForeground(white);
				gc.setAlpha(60);
				gc.drawLine(bounds.x + (part == 0?2:1), bounds.y + bounds.height - 1, bounds.x
						+ overlappedBounds.width - (lastTab?1:0), bounds.y + bounds.height - 1);
			}

			{
				// Shrinking the clip by one row keeps the rounded shapes from painting over the
				// baseline just drawn.
				overlappedBounds.height--;
				gc.setClipping(overlappedBounds);
			}
			
			if ((state & SWT.SELECTED) == 0) {
				// shadow
				gc.setBackground(lightGray);
				gc.setAlpha(90);
				// The rounded shapes extend 12 pixels below the tab, so the clip cuts off their
				// lower corners and only the top curves show.
				gc.fillRoundRectangle(bounds.x+2, bounds.y + 2, bounds.width - 5, bounds.height + 12, CURVE, CURVE);
			}

			// border
			gc.setForeground(lightGray);
			gc.setAlpha(160);
			gc.drawRoundRectangle(bounds.x+1, bounds.y + 1, bounds.width - 3, bounds.height + 12, CURVE, CURVE);

			// shadow
			gc.setForeground(white);
			gc.setAlpha(60);
			gc.drawRoundRectangle(bounds.x+2, bounds.y + 2, bounds.width - 5, bounds.height + 12, CURVE, CURVE);

			// text
			gc.setFont(parent.getFont());

			gc.setForeground(black);
			// Unselected tab text is drawn at alpha 160, selected tab text at full opacity.
			if ((state & SWT.SELECTED) == 0) {
				gc.setAlpha(160);
			} else {
				gc.setAlpha(255);
			}
			gc.drawString(parent.getItem(part).getText(), bounds.x+8, bounds.y+7, true);

			// clear clipping
			gc.setClipping((Rectangle)null);

			break;
		}
	}

	/**
	 * Without a contributor, the body background is left as it is.
	 */
	protected void drawTransparentBackground(Rectangle bounds, GC gc) {
		if (backgroundContributor != null) {
			backgroundContributor.drawBackground(gc, bounds);
		}
	}

	@Override
	protected void dispose() {
		// These four colors are created by this renderer, so it releases them here.
		white.dispose();
		black.dispose();
		lightBlue.dispose();
		lightGray.dispose();
		super.dispose();
	}

	public void setBackgroundContributor(
			ITransBackgroundContributor backgroundContributor) {
		this.backgroundContributor = backgroundContributor;
	}
}
