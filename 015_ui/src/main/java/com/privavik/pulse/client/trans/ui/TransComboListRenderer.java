/*
 * Lays out combo items as equal-height rows, draws them with hover and selection highlighting, and
 * adds a vertical scrollbar when the rows do not fit. layout measures the font to fix the row
 * height and gives every item its bounds in unscrolled coordinates. It also derives the scroll
 * extents, thumb size and scale. render reads those values and draws only the rows that intersect
 * the visible band, offset by the context's verticalItemShift. computeSize reports a preferred
 * height from the row height, and scrolled maps the thumb position back to a pixel shift.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class TransComboListRenderer extends AbstractTransComboRenderer {
	
	protected int rowHeight;
	/**
	 * -1 means no minimum, so the font height alone sets the row height unless this value is
	 * raised.
	 */
	protected int minimumRowHeight = -1;
	protected int textVerticalIndent = 1;				// text vertical indent
	
	protected int headerRowHeight;
	protected boolean showHeader = true;
	
	public TransComboListRenderer(TransComboContext context) {
		super(37, context);
		
		// Reserves one more pixel beside the scrollbar, which narrows each item's overallBounds
		// when scrolling.
		scrollSpacing++;
	}
	
	public void render(GC gc, TransComboContext context) {
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		
		Rectangle bounds = context.comboList.getClientArea();
		boolean enabled = context.comboList.isEnabled();
		
		// With no items nothing is drawn, not even the scrollbar.
		if (context.itemCount <= 0)
			return;
		
		// Clipping keeps row highlights within the client area's vertical range while allowing the
		// full widget width.
		gc.setClipping(0, bounds.y, context.comboList.getBounds().width, bounds.height);
		
		Rectangle visible = prepareViewable(context);
		int shiftY = context.verticalItemShift;

		// A disabled list draws everything at alpha 90; enabled rows set their own alpha below.
		gc.setAlpha(enabled ? 255 : 90);
		
		for (int y = 0; y < context.itemCount; y++) {
			TransComboItem item = context.items[y];
			Rectangle itemBounds = item.getBounds();

			if (itemBounds.intersects(visible)) {
				if (enabled) {
					boolean selected = context.selectedIndex == y;
					boolean hovering = context.hoveringIndex == y;
					
					if (selected) {
						// The selected row gets the stronger light blue fill when it is hovered,
						// or when nothing is hovered and the list has focus; otherwise it gets a
						// faint white fill. In both cases it also gets a black outline.
						if (hovering || (context.hoveringIndex == -1 && context.comboList.isFocusControl())) {
							gc.setBackground(lightBlue);
							gc.setAlpha(140);
						} else {
							gc.setBackground(white);
							gc.setAlpha(90);
						}
						
						// Highlights reach 3 pixels past each side of the item and are moved up by
						// the scroll shift, because item bounds are unscrolled.
						gc.fillRoundRectangle(itemBounds.x - 3, itemBounds.y - shiftY, itemBounds.width + 6, itemBounds.height, 6, 6);
						
						gc.setForeground(black);
						gc.drawRoundRectangle(itemBounds.x - 3, itemBounds.y - shiftY, itemBounds.width + 6, itemBounds.height, 6, 6);
					} else {
						if (hovering) {
							gc.setBackground(lightBlue);
							gc.setAlpha(140);
							gc.fillRoundRectangle(itemBounds.x - 3, itemBounds.y - shiftY, itemBounds.width + 6, itemBounds.height, 6, 6);						
						} else {
							// Rows that are neither selected nor hovered get no fill.
							gc.setBackground(white);
							gc.setAlpha(90);
						}
					}
				}
	
				// Alpha is reset so the text is drawn opaque whatever the highlight was.
				gc.setAlpha(255);
				
				if (item.getText() != null && item.getText().length() > 0)
					renderCell(gc, context, shiftY, item);
			}
		}
		
		// Clipping is cleared before the scrollbar, which sits at the right edge of the client
		// area.
		gc.setClipping((Rectangle)null);
		
		renderScrollbar(gc, context);
		
		// Recomputes the item shift from the scroll position, which may just have been clamped,
		// and requests another paint.
		scrolled(context);
	}

	protected boolean renderCell(GC gc, TransComboContext context, int shiftY, TransComboItem item) {
		gc.setForeground(black);

		boolean cropped = renderCropped(gc, item.getText(), item.bounds.x + context.textIndent, item.bounds.y + textVerticalIndent - shiftY, item.bounds.width);
		
		return cropped;
	}

	protected Rectangle prepareViewable(TransComboContext context) {
		Rectangle bounds = context.comboList.getBounds();
		Rectangle clientArea = context.comboList.getClientArea();
		
		Rectangle visible;
		
		// When scrolling, the visible band starts at the scroll position scaled to content pixels,
		// which matches the shift that render subtracts from each row.
		if (scrollingExtents >= 0) {
			visible = new Rectangle(
					0, clientArea.y + (int)(context.scrollingLocation * scrollingScale), 
					bounds.width, clientArea.height);
		} else {
			visible = new Rectangle(0, 0, bounds.width, bounds.height);
		}
		
		return visible;
	}
	
	private void renderScrollbar(GC gc, TransComboContext context) {
		if (scrollingExtents == -1)
			return;
				
		Rectangle clientArea = context.comboList.getClientArea();
		int height = clientArea.height;
		
		int startY = 0;
		
		if (showHeader)
			startY = headerRowHeight + 3;
		
		height -= startY;
		
		// Nothing is drawn when the header leaves no room or the track height equals the content
		// extents.
		if (height <= 0 || height == scrollingExtents)
			return;
		
		gc.setAlpha(30);
		gc.setBackground(lightGray);

		gc.fillRoundRectangle(
				clientArea.x + clientArea.width - scrollThickness, clientArea.y + startY, 
				scrollThickness, height,
				scrollThickness, scrollThickness);
	
		gc.setBackground(black);
		
		if (context.comboList.isFocusControl())
			gc.setAlpha(70);
		else
			gc.setAlpha(30);
		
		// The scroll position is clamped so the thumb stays inside the track, and it is written
		// back to the context so later shifts use the clamped value.
		context.scrollingLocation = Math.min(scrollingMaximum, Math.min(height - scrollingThumb, context.scrollingLocation));
		
		scrollThumbLocation = new Rectangle(
				clientArea.x + clientArea.width - scrollThickness, (int)(clientArea.y + startY + context.scrollingLocation), 
				scrollThickness, scrollingThumb);
		
		gc.fillRoundRectangle(
				scrollThumbLocation.x, scrollThumbLocation.y, 
				scrollThumbLocation.width, scrollThumbLocation.height,
				scrollThickness, scrollThickness);		
	}
	
	@Override
	protected void scrolled(TransComboContext context) {
		// At or past the last thumb position the shift snaps to the full overflow, so truncating
		// the scaled value cannot leave the shift short of the bottom.
		if (context.scrollingLocation >= scrollingMaximum) {
			comboList.context.verticalItemShift = scrollingAbsolute;
		} else {
			comboList.context.verticalItemShift = (int)(context.scrollingLocation * scrollingScale);
		}
		
		comboList.redraw();
	}
	
	@Override
	public void hookTo(TransComboList list) {
		super.hookTo(list);
	}
	
	@Override
	public Point computeSize(TransComboContext context, int wHint, int hHint) {
		// -1 is SWT.DEFAULT, so only an unconstrained height is computed here; any other hint
		// returns null and the caller falls back to its own size.
		if (hHint == -1) {
			if (rowHeight == 0)
				calculateHeights(context);
			
			int height = 0;
			
			// visibleItems caps the height unless it is zero or less, or at least the item count.
			// For example, rowHeight 17 with 10 items and visibleItems 5 gives 85 + 2 = 87.
			if (context.visibleItems <= 0 || context.visibleItems >= context.itemCount)
				height = rowHeight * context.itemCount;
			else
				height = rowHeight * context.visibleItems;
			
			height += 2;
				
			return new Point(wHint, height);
		}
		
		return null;
	}

	protected void calculateHeights(TransComboContext context) {
		// A temporary GC with the list's font measures the text, and it is disposed at the end.
		GC gc = new GC(context.comboList);
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setFont(context.comboList.getFont());
		
		int fontHeight = gc.getFontMetrics().getHeight();
		
		// Below the minimum, the text is centred in the taller row: minimum 20 with font 15 gives
		// indent 5 / 2 + 1 = 3 and row height 21. Otherwise font 15 gives row height 17 and indent
		// 1.
		if (fontHeight < minimumRowHeight) {
			textVerticalIndent = (minimumRowHeight - fontHeight) / 2 + 1;
			rowHeight = minimumRowHeight + 1;
		} else {
			textVerticalIndent = 1;
			rowHeight = fontHeight + 2;
		}
		
		gc.dispose();
	}
	
	public void layout(TransComboContext context) {
		Rectangle clientArea = context.comboList.getClientArea();
		
		// Heights are measured again on each layout, so a font change takes effect.
		calculateHeights(context);

		int rowsPerPage = (int)Math.floor(clientArea.height / (double)rowHeight);
		
		boolean scroll = rowsPerPage < context.itemCount;
		
		if (scroll) {
			// When visibleItems is set, one extra row of space is added to the scroll extents.
			if (context.visibleItems > 0)
				this.scrollingExtents = rowHeight * (context.itemCount + 1) + 1;
			else
				this.scrollingExtents = rowHeight * (context.itemCount) + 1;
			
			// These use scrollingMaximum, scrollingScale and scrollingAbsolute from the previous
			// layout, because they are recomputed only at the end of this method.
			if (context.scrollingLocation >= scrollingMaximum) {
				comboList.context.verticalItemShift = scrollingAbsolute;
			} else {
				comboList.context.verticalItemShift = (int)(context.scrollingLocation * scrollingScale);
			}
		} else {
			this.scrollingExtents = -1;
			comboList.context.verticalItemShift = 0;
		}
		
		int y = 0;
			
		for (int i = 0; i < context.itemCount; i++) {
			TransComboItem item = context.combo.getItem(i);
			// overallBounds leaves room for the scrollbar and its spacing when scrolling, while
			// bounds always spans the full client width; both are in unscrolled coordinates.
			item.overallBounds = new Rectangle(clientArea.x, clientArea.y + y, clientArea.width - (scroll ? scrollThickness + scrollSpacing : 0), rowHeight);
			item.bounds = new Rectangle(clientArea.x, clientArea.y + y, clientArea.width, rowHeight);
			y += rowHeight;
		}
		
		if (this.scrollingExtents != -1) {
			// Example: client height 100, row height 17, 10 items and visibleItems 0 give extents
			// 171. That makes the thumb max(20, 10000 / 171) = 58, the maximum 42, the scale 71 /
			// 42 ≈ 1.69 and the absolute overflow 71. The thumb never gets shorter than 20 pixels.
			this.scrollingThumb = Math.max(20, clientArea.height * clientArea.height / this.scrollingExtents);
			this.scrollingMaximum = clientArea.height - scrollingThumb;
			this.scrollingScale = (this.scrollingExtents - clientArea.height) / (double)scrollingMaximum;
			this.scrollingAbsolute = scrollingExtents - clientArea.height;
		}		
	}
	
	public void widgetSelected(SelectionEvent e) {
	}
}
