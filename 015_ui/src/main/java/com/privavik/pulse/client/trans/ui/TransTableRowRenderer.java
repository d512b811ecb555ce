/*
 * Lays out and paints a table whose items are drawn as rows of column cells. layout computes row
 * and header heights, scroll values, column widths and offsets, and each item's row and cell
 * bounds. render then uses those cached widths, offsets and bounds to paint the header, the
 * selection and hover highlights, check marks, cell images, text and a custom scrollbar. The thumb
 * position scrollingLocation is turned into context.verticalItemShift by one rule shared by
 * layout, revealItem and scrolled. render subtracts that shift from every row's y, so layout must
 * run before render.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class TransTableRowRenderer extends AbstractTransTableRenderer {

	/**
	 * Pixel widths and x offsets per column, measured from the client area's left edge and rebuilt
	 * on every layout; offsets start after a 16 px check area when the table is checked.
	 */
	protected int[] columnWidths;
	protected int[] columnOffsets;
	protected int rowHeight;
	/**
	 * A value of -1 means no minimum; calculateHeights only applies it when the font is shorter,
	 * and hookTo sets 18 for checked tables still at -1.
	 */
	protected int minimumRowHeight = -1;
	protected int columnSpacing = 2;
	/**
	 * Gap from a row's top to its text baseline box, recomputed by calculateHeights.
	 */
	protected int textVerticalIndent = 1;

	protected int headerRowHeight;

	/**
	 * Mark images that render picks by focus and the row's checked flag; they are null for
	 * unchecked tables.
	 */
	protected Image checkedFocus;
	protected Image checkedInactive;
	protected Image uncheckedFocus;
	protected Image uncheckedInactive;

	protected boolean showHeader = true;

	public TransTableRowRenderer() {
		super(37);
		scrollSpacing++;
	}

	public TransTableRowRenderer(int minimumRowHeight) {
		super(37);
		scrollSpacing++;
		this.minimumRowHeight = minimumRowHeight;
	}

	public void layout(TransTableContext context) {
		Rectangle clientArea = context.table.getClientArea();
		calculateHeights(context);
		// Rows start below the header plus 3 px, leaving room for the separator line render draws
		// at headerRowHeight + 1.
		int shift = showHeader ? headerRowHeight + 3 : 0;
		int available = clientArea.height - shift;
		// Counts whole rows that fit: 200 px available with 18 px rows gives 11, so 12 or more
		// items turn scrolling on.
		int rows = (int) Math.floor(available / (double) rowHeight);
		boolean scrolled = (rows < context.itemCount);
		if (scrolled) {
			scrollingExtents = rowHeight * context.itemCount + 1;
			// Thumb size follows the visible fraction with a 20 px floor; e.g. 12 rows of 18 px in
			// 200 px give extents 217, thumb 40000/217 = 184, maximum 16, scale 17/16 and absolute
			// 17.
			scrollingThumb = Math.max(20, available * available
					/ scrollingExtents);
			scrollingMaximum = available - scrollingThumb;
			scrollingScale = (scrollingExtents - available)
					/ (double) scrollingMaximum;
			scrollingAbsolute = scrollingExtents - available;
			// At the end of travel the exact absolute shift is used, so truncating location *
			// scale cannot leave the last row partly hidden.
			if (scrollingLocation >= scrollingMaximum)
				table.context.verticalItemShift = scrollingAbsolute;
			else
				table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
		} else {
			// The -1 marks "no scrolling" for renderScrollbar, revealItem and prepareViewable.
			scrollingExtents = -1;
			table.context.verticalItemShift = 0;
		}

		// First pass sums fixed widths (pixel and fit-tight columns), the spacing between columns
		// and the total weight; weighted columns keep width 0 here.
		int width = context.checked ? 16 : 0;
		long weight = 0;
		columnWidths = new int[context.columnCount];
		for (int i = 0; i < context.columnCount; i++) {
			ColumnLayoutData colWidth = context.columns[i].getLayoutData();
			if (colWidth instanceof ColumnPixelData) {
				columnWidths[i] = ((ColumnPixelData) colWidth).width;
				width += columnWidths[i];
			} else if (colWidth instanceof TransColumnFitTightData) {
				columnWidths[i] = ((TransColumnFitTightData) colWidth).calculateWidth(context, i);
				width += columnWidths[i];
			} else if (colWidth instanceof ColumnWeightData) {
				weight += ((ColumnWeightData) colWidth).weight;
			}
			if (i + 1 < context.columnCount)
				width += columnSpacing;
		}
		columnOffsets = new int[context.columnCount];
		int availableWidth = clientArea.width
				- (scrolled ? scrollThickness + scrollSpacing : 0);
		int remaining = availableWidth - width;
		int bloom = 0;
		// With no weighted columns, leftover space is spread at up to 20 px per column: 300 px
		// over 4 columns is 75, capped to 20.
		if (weight == 0 && remaining > 0) {
			bloom = remaining / context.columnCount;
			if (bloom > 20)
				bloom = 20;
		}
		int start = context.checked ? 16 : 0;
		for (int i = 0; i < context.columnCount; i++) {
			// availableWidth has already been reduced by every earlier column and gap, so the last
			// column gets exactly what remains.
			if (context.columnCount - 1 == i)
				columnWidths[i] = availableWidth; // last column takes all the space
			else {
				ColumnLayoutData colWidth = context.columns[i]
						.getLayoutData();
				if (colWidth instanceof ColumnPixelData) {
					if (bloom > 0)
						columnWidths[i] += bloom;
				} else if (colWidth instanceof TransColumnFitTightData) {
					if (bloom > 0)
						columnWidths[i] += bloom;
				} else if (colWidth instanceof ColumnWeightData) {
					int share = ((ColumnWeightData) colWidth).weight;
					// Weighted columns split the leftover pixels by weight share; the long cast
					// keeps remaining * share from overflowing. For example, 300 px with weights 1
					// and 2 gives 100 and 200.
					columnWidths[i] = (int) ((long) remaining * share / weight);
				}
			}
			columnOffsets[i] = start;
			start += columnWidths[i];
			// Shrinking availableWidth by each width and each 2 px gap is what makes the
			// last-column rule work.
			availableWidth -= columnWidths[i];
			if (i + 1 < context.columnCount) {
				start += 2;
				availableWidth -= 2;
			}
		}
		// Links each item to its neighbours and sets its row and cell bounds in content
		// coordinates; y grows by rowHeight per item and is not reduced by the scroll shift.
		for (int i = 0; i < context.itemCount; i++) {
			TransTableItem row = context.table.getItem(i);
			if (i > 0)
				row.up = context.items[i - 1];
			else
				row.up = null;
			if (i + 1 < context.itemCount)
				row.down = context.items[i + 1];
			else
				row.down = null;
			row.overallBounds = new Rectangle(clientArea.x, clientArea.y
					+ shift, clientArea.width
					- (scrolled ? scrollThickness + scrollSpacing : 0),
					rowHeight);
			Rectangle[] bounds = new Rectangle[context.columnCount];
			for (int j = 0; j < context.columnCount; j++)
				bounds[j] = new Rectangle(clientArea.x + columnOffsets[j],
						clientArea.y + shift, columnWidths[j], rowHeight);
			row.bounds = bounds;
			shift += rowHeight;
		}
	}

	/**
	 * Measures the table font with a temporary GC, which is disposed at the end. A font shorter
	 * than minimumRowHeight is centred in a padded row: font 14 with minimum 18 gives indent (18 -
	 * 14) / 2 + 1 = 3 and row height 19. Otherwise the row is font + 2 with indent 1.
	 */
	protected void calculateHeights(TransTableContext context) {
		GC gc = new GC(context.table);
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setFont(context.table.getFont());
		int minH = gc.getFontMetrics().getHeight();
		if (minH < minimumRowHeight) {
			textVerticalIndent = (minimumRowHeight - minH) / 2 + 1;
			rowHeight = minimumRowHeight + 1;
		} else {
			textVerticalIndent = 1;
			rowHeight = minH + 2;
		}
		headerRowHeight = showHeader ? minH + 2 : 0;
		gc.dispose();
	}

	/**
	 * Paints the header, then only the rows whose unshifted bounds meet prepareViewable's
	 * rectangle, then the scrollbar.
	 */
	public void render(GC gc, TransTableContext context) {
		Rectangle clientArea = context.table.getClientArea();

		boolean enabled = context.table.isEnabled();
		if (showHeader) {
			// The header is dimmed when the table is disabled.
			gc.setAlpha(enabled ? 180 : 90);
			String strings[] = new String[context.columnCount];
			for (int i = 0; i < context.columnCount; i++)
				strings[i] = context.columns[i].getText();

			for (int i = 0; i < context.columnCount; i++) {
				if (strings[i] != null)
					gc.drawText(strings[i], clientArea.x + columnOffsets[i],
							clientArea.y + 1, true);
			}
			gc.setForeground(black);
			gc.setAlpha(60);
			gc.drawLine(clientArea.x, clientArea.y + headerRowHeight + 1,
					clientArea.x + clientArea.width, clientArea.y
							+ headerRowHeight + 1);
		}

		// With no items only the header is painted, and the scrollbar is skipped too.
		if (context.itemCount <= 0)
			return;
		// Clips below the header so scrolled rows cannot paint over it.
		gc.setClipping(0, clientArea.y
				+ (showHeader ? headerRowHeight + 3 : 0), context.table
				.getBounds().width, clientArea.height
				- (showHeader ? headerRowHeight + 3 : 0));
		Rectangle viewable = prepareViewable(context);
		int shift = context.verticalItemShift;

		gc.setAlpha(enabled ? 255 : 90);
		for (int i = 0; i < context.itemCount; i++) {
			TransTableItem row = context.items[i];
			Rectangle boundary = row.getBounds();
			if (!boundary.intersects(viewable))
				continue;

			// draw selected backgrounds when this cell is selected
			if (enabled) {
				boolean selected = context.selectedIndex == i;
				boolean hovering = context.hoveringIndex == i;
				if (selected) {
					// A selected row is drawn faint white when another row is hovered or the table
					// lacks focus, and light blue otherwise.
					if (!hovering
							&& (context.hoveringIndex != -1 || !context
									.table.isFocusControl())) {
						gc.setBackground(white);
						gc.setAlpha(90);
					} else {
						gc.setBackground(lightBlue);
						gc.setAlpha(140);
					}

					// The highlight reaches 3 px past each side of the row and is moved up by the
					// scroll shift.
					gc.fillRoundRectangle(boundary.x - 3, boundary.y - shift,
							boundary.width + 6, boundary.height, 6, 6);
					gc.setForeground(black);
					gc.drawRoundRectangle(boundary.x - 3, boundary.y - shift,
							boundary.width + 6, boundary.height, 6, 6);
				} else if (hovering) {
					gc.setBackground(lightBlue);
					gc.setAlpha(60);
					gc.fillRoundRectangle(boundary.x - 3, boundary.y - shift,
							boundary.width + 6, boundary.height, 6, 6);
					gc.setAlpha(60);
					gc.setForeground(black);
					gc.drawRoundRectangle(boundary.x - 3, boundary.y - shift,
							boundary.width + 6, boundary.height, 6, 6);
				}
			}

			// Content alpha is 255 normally, 120 for a disabled item and 90 when the whole table
			// is disabled.
			gc.setAlpha(enabled ? (row.enabled ? 255 : 120) : 90);

			// draw check image
			if (context.checked) {
				// Clips the mark to the 16 px check area and never above the header line.
				gc.setClipping(boundary.x, Math.max(clientArea.y
						+ (showHeader ? headerRowHeight + 3 : 0), boundary.y - shift), 16,
						row.bounds[0].height);
				Image mark;
				if (table.isFocusControl())
					if (row.checked)
						mark = checkedFocus;
					else
						mark = uncheckedFocus;
				else if (row.checked)
					mark = checkedInactive;
				else
					mark = uncheckedInactive;
				// Centres the mark vertically in the row.
				gc.drawImage(mark, boundary.x, boundary.y
						+ (boundary.height + 1 - mark.getBounds().height) / 2
						- shift);
			}

			// iterate through each cell
			for (int j = 0; j < context.columnCount; j++) {
				// ident is the x offset for the text, pushed right by the cell image's width plus
				// 2 px.
				int ident = 0;
				gc.setClipping(row.bounds[j].x, Math.max(clientArea.y
						+ (showHeader ? headerRowHeight + 3 : 0), row.bounds[j].y - shift),
						row.bounds[j].width, row.bounds[j].height);

				// draw the image if we have one
				if (row.images != null && row.images[j] != null) {
					Rectangle imgBounds = row.images[j].getBounds();
					gc.drawImage(row.images[j], row.bounds[j].x + ident,
							row.bounds[j].y
									+ (row.bounds[j].height + 1 - imgBounds.height)
									/ 2 - shift);
					ident += imgBounds.width;
					ident += 2;
				}

				if (row.strings[j] != null && row.strings[j].length() > 0) {
					// A false result from renderCell stores the full text as that cell's tooltip;
					// a true result or empty text clears it.
					if (!renderCell(gc, context, shift, row, j, ident))
						setTooltip(row, j, row.strings[j]);
					else
						clearTooltip(row, j);
				} else
					clearTooltip(row, j);
			}
			// Clears the per-cell clip so the next row's highlight is not confined to this row's
			// last cell.
			gc.setClipping((Rectangle) null);

		}

		renderScrollbar(gc, context);
	}

	/**
	 * Uses gray text for strikethrough rows and black otherwise, unless a per-cell colour is set.
	 * The text width is the column width minus the indent and 1 px. Returns renderCropped's
	 * result, which render uses to decide the tooltip.
	 */
	protected boolean renderCell(GC gc, TransTableContext context, int itemShift,
			TransTableItem row, int cell, int ident) {
		// draw text
		gc.setForeground(row.strikethrough ? lightGray : black);
		if (row.cellForeground != null && row.cellForeground[cell] != null)
			gc.setForeground(row.cellForeground[cell]);
		return renderCropped(gc, row.strings[cell], row.bounds[cell].x
				+ ident, row.bounds[cell].y + textVerticalIndent - itemShift,
				columnWidths[cell] - ident - 1, row.strikethrough);
	}

	private void setTooltip(TransTableItem row, int i, String tip) {
		// The tooltip array is created lazily, sized to the row's strings.
		if (row.tooltips == null)
			row.tooltips = new String[row.strings.length];
		row.tooltips[i] = tip;
	}

	private void clearTooltip(TransTableItem row, int i) {
		if (row.tooltips != null) {
			row.tooltips[i] = null;
		}
	}

	/**
	 * Returns the visible area in content coordinates, matching the unshifted row bounds; without
	 * scrolling it is the whole canvas.
	 */
	protected Rectangle prepareViewable(TransTableContext context) {
		Rectangle canvas = context.table.getBounds();
		Rectangle clientArea = context.table.getClientArea();
		Rectangle viewable;
		if (scrollingExtents >= 0)
			viewable = new Rectangle(0, clientArea.y
					+ (showHeader ? headerRowHeight + 3 : 0)
					+ (int) (scrollingLocation * scrollingScale), canvas.width,
					clientArea.height);
		else
			viewable = new Rectangle(0, 0, canvas.width, canvas.height);
		return viewable;
	}

	/**
	 * Draws a track and thumb at the right edge only when layout turned scrolling on. It also
	 * clamps scrollingLocation to the thumb's range before storing scrollThumbLocation.
	 */
	private void renderScrollbar(GC gc, TransTableContext context) {
		if (scrollingExtents == -1)
			return;
		Rectangle clientArea = context.table.getClientArea();
		int shift = showHeader ? headerRowHeight + 3 : 0;
		int available = clientArea.height - shift;
		if (available <= 0 || available == scrollingExtents)
			return;

		gc.setAlpha(30);
		gc.setBackground(lightGray);
		gc.fillRoundRectangle(clientArea.x + clientArea.width
				- scrollThickness, clientArea.y + shift, scrollThickness,
				available, scrollThickness, scrollThickness);
		gc.setBackground(black);
		if (context.table.isFocusControl())
			gc.setAlpha(70);
		else
			gc.setAlpha(30);
		scrollingLocation = Math.min(scrollingMaximum, Math.min(available
				- scrollingThumb, scrollingLocation));
		scrollThumbLocation = new Rectangle(clientArea.x + clientArea.width
				- scrollThickness, (int) (clientArea.y + shift + scrollingLocation),
				scrollThickness, scrollingThumb);
		gc.fillRoundRectangle(scrollThumbLocation.x, scrollThumbLocation.y,
				scrollThumbLocation.width, scrollThumbLocation.height,
				scrollThickness, scrollThickness);
	}

	/**
	 * Scrolls just enough to show item i fully, and does nothing for -1 or when there is no
	 * scrolling.
	 */
	public void revealItem(int i) {
		if (i == -1 || scrollingExtents == -1)
			return;
		TransTableItem row = table.context.items[i];
		Rectangle clientArea = table.context.table.getClientArea();
		int shift = showHeader ? headerRowHeight + 3 : 0;
		clientArea.y += shift;
		clientArea.height -= shift;
		Rectangle viewable = new Rectangle(clientArea.x, clientArea.y
				+ (int) (scrollingLocation * scrollingScale), clientArea.width,
				clientArea.height);
		boolean goTo = false;
		Rectangle cell = row.getBounds();
		if (cell.y < viewable.y) {
			// A row above the view gets its top aligned with the area top; content pixels become
			// thumb pixels by dividing by scrollingScale, so 34 px at scale 1.0625 gives location
			// 32.
			scrollingLocation = (cell.y - clientArea.y) / scrollingScale;
			goTo = true;
		}
		// A row below the view gets its bottom aligned with the area bottom, plus one thumb pixel
		// to absorb truncation.
		if (cell.y + cell.height > viewable.y + viewable.height) {
			scrollingLocation = (cell.y + cell.height - clientArea.y - clientArea.height)
					/ scrollingScale;
			scrollingLocation += 1;
			goTo = true;
		}

		// The location is clamped to 0..scrollingMaximum and applied with the same end-of-travel
		// rule as layout.
		if (goTo) {
			if (scrollingLocation < 0)
				scrollingLocation = 0;
			if (scrollingLocation > scrollingMaximum)
				scrollingLocation = scrollingMaximum;
			if (scrollingLocation >= scrollingMaximum)
				table.context.verticalItemShift = scrollingAbsolute;
			else
				table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
			table.redraw();
		}
	}

	/**
	 * Reapplies the thumb position to verticalItemShift with layout's end-of-travel rule, then
	 * repaints.
	 */
	@Override
	protected void scrolled() {
		if (scrollingLocation >= scrollingMaximum)
			table.context.verticalItemShift = scrollingAbsolute;
		else
			table.context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
		table.redraw();
	}

	/**
	 * For checked tables, sets the 18 px default minimum if none is set and loads radio images
	 * under SWT.RADIO, checkbox images otherwise. The (true, true) image is what render draws for
	 * checked rows with focus.
	 */
	@Override
	public void hookTo(TransTable transTable) {
		super.hookTo(transTable);
		if (transTable.context.checked) {
			if (minimumRowHeight == -1)
				minimumRowHeight = 18;
			if ((transTable.getStyle() & SWT.RADIO) != 0) {
				checkedFocus = transTable.branding.getRadioButtonImage(true,
						true);
				checkedInactive = transTable.branding.getRadioButtonImage(true,
						false);
				uncheckedFocus = transTable.branding.getRadioButtonImage(false,
						true);
				uncheckedInactive = transTable.branding.getRadioButtonImage(
						false, false);
			} else {
				checkedFocus = transTable.branding
						.getCheckboxImage(true, true);
				checkedInactive = transTable.branding.getCheckboxImage(true,
						false);
				uncheckedFocus = transTable.branding.getCheckboxImage(false,
						true);
				uncheckedInactive = transTable.branding.getCheckboxImage(false,
						false);
			}
		} else {
			uncheckedInactive = null;
			uncheckedFocus = null;
			checkedInactive = null;
			checkedFocus = null;
		}
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	/**
	 * Quick height only for this exact class and only without a height hint; subclasses and hinted
	 * calls get null. Height is rows, plus header and separator, plus 8 px margins and 2 px for
	 * SWT.BORDER, with a fixed width of 64. For example, 5 rows of 19 px with a 16 px header give
	 * 95 + 19 + 8 = 122.
	 */
	@Override
	public Point computeSize(TransTableContext context, int wHint, int hHint) {
		if (hHint == SWT.DEFAULT
				&& getClass().equals(TransTableRowRenderer.class)) { // quick
																		// calc
																		// for
																		// standard
			if (rowHeight == 0)
				calculateHeights(context);
			int height = rowHeight * context.itemCount;
			if (showHeader)
				height += headerRowHeight + 3;
			height += 2 * 4; // margins
			if ((context.table.getStyle() & SWT.BORDER) == SWT.BORDER)
				height += 2; // border
			return new Point(64, height);
		} else
			return null;
	}

}
