/*
 * Draws each item as an image with a wrapped text caption beside, above or below it, as chosen by
 * the textLocation side flags. computeSize gives every item one common size. For captions above or
 * below, it measures every item's text to find the tallest caption and stores it in
 * totalTextHeight, which renderItem uses when text sits on top. measureText turns an item's text
 * into wrapped lines and draw positions for renderItem. All drawing is offset left by
 * context.horizontalItemShift.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class TransTableThumbTitleRenderer extends
		AbstractTransTableHorizontalRowsRenderer {

	public int imageSize;
	public int textWidth;
	private int textLocation;

	private int totalTextHeight;

	public TransTableThumbTitleRenderer(int imageSize, int textWidth,
			int textLocation) {
		this.imageSize = imageSize;
		this.textWidth = textWidth;
		this.textLocation = textLocation;
	}

	/**
	 * Returns true when the text sits left or right of the image rather than above or below it.
	 */
	private boolean isHorizontal() {
		if ((textLocation & SWT.LEFT) != 0)
			return true;
		else if ((textLocation & SWT.RIGHT) != 0)
			return true;
		return false;
	}

	@Override
	public Point computeSize(TransTableContext context) {
		// Side by side, the size is image, padding and text wide and only image tall, with no text
		// measured.
		if (isHorizontal())
			return new Point(imageSize + padding + textWidth, imageSize);

		GC gc = new GC(context.table);
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setFont(context.table.getFont());

		// The height of "Q" is the caption floor, so an item with no text still reserves one line.
		totalTextHeight = gc.textExtent("Q").y;
		for (TransTableItem row : context.items) {
			Point p = new Point(0, 0);
			measureText(gc, row, p, new ArrayList<String>(), new ArrayList<Point>());
			totalTextHeight = Math.max(p.y, totalTextHeight);
		}
		gc.dispose();

		Point result = new Point(Math.max(imageSize, textWidth), imageSize
				+ padding + totalTextHeight);
		return result;
	}

	@Override
	public void renderItem(GC gc, TransTableContext context,
			TransTableItem item) {
		Rectangle bounds = item.getBounds();
		gc.setForeground(black);
		gc.setBackground(lightBlue);

		int ident = 0;
		// With text above or below and wider than the image, the image is centred: text 100 and
		// image 64 give ident 18.
		if (!isHorizontal() && imageSize < textWidth)
			ident = (textWidth - imageSize) / 2;

		boolean selected = context.selectedIndex >= 0
				&& context.items[context.selectedIndex] == item;
		boolean hovering = context.hoveringIndex >= 0
				&& context.items[context.hoveringIndex] == item;

		// The selection box reaches 4 px outside the bounds with radius 12; a disabled selected
		// item gets only the hover-style outline.
		if (selected && item.enabled) {
			if (!hovering
					&& (context.hoveringIndex != -1 || !context.table
							.isFocusControl())) {
				gc.setBackground(white);
				gc.setAlpha(90);
			} else {
				gc.setBackground(lightBlue);
				gc.setAlpha(140);
			}

			gc.fillRoundRectangle(bounds.x - 4 - context.horizontalItemShift,
					bounds.y - 4, bounds.width + 8, bounds.height + 8, 12, 12);
			gc.setForeground(black);
			gc.drawRoundRectangle(bounds.x - 4 - context.horizontalItemShift,
					bounds.y - 4, bounds.width + 8, bounds.height + 8, 12, 12);
		} else if (hovering || selected && !item.enabled) {
			if (!item.enabled) {
				gc.setBackground(lightBlue);
				gc.setAlpha(60);
				gc.fillRoundRectangle(bounds.x - 4 - context.horizontalItemShift,
						bounds.y - 4, bounds.width + 8, bounds.height + 8, 12, 12);
			}

			gc.setAlpha(60);
			gc.setForeground(black);
			gc.drawRoundRectangle(bounds.x - 4 - context.horizontalItemShift,
					bounds.y - 4, bounds.width + 8, bounds.height + 8, 12, 12);
		}

		gc.setAlpha(item.enabled ? 255 : 120);
		Image image = item.getImage();

		if (image != null) {
			// Only these exact textLocation values draw the image; a combined flag value matches
			// no case.
			switch (textLocation) {
			case SWT.LEFT:
				gc.drawImage(image, bounds.x - context.horizontalItemShift
						+ padding + textWidth + ident, bounds.y);
				break;
			case SWT.RIGHT:
			case SWT.BOTTOM:
				gc.drawImage(image, bounds.x - context.horizontalItemShift + ident,
						bounds.y);
				break;
			case SWT.TOP:
				gc.drawImage(image, bounds.x - context.horizontalItemShift + ident,
						bounds.y + padding + totalTextHeight);
				break;
			}

		}
		Point p = new Point(0, 0);
		List<String> lines = new ArrayList<String>();
		List<Point> displacements = new ArrayList<Point>();
		measureText(gc, item, p, lines, displacements);
		if (isHorizontal()) {
			// Centres the wrapped text block vertically beside the image.
			int textY = (bounds.height - p.y) / 2;
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				if (line.length() == 0)
					continue;
				if (textLocation == SWT.LEFT) {
					gc.drawText(line, bounds.x + displacements.get(i).x
							- context.horizontalItemShift, bounds.y
							+ displacements.get(i).y + textY, true);
				} else {
					gc.drawText(line, bounds.x + imageSize + padding
							- context.horizontalItemShift,
							bounds.y + displacements.get(i).y + textY, true);
				}
			}
		} else {
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				if (line.length() == 0)
					continue;
				if (textLocation == SWT.TOP)
					gc.drawText(line, bounds.x + displacements.get(i).x / 2
							- context.horizontalItemShift,
							bounds.y + displacements.get(i).y, true);
				else
					gc.drawText(line, bounds.x + displacements.get(i).x / 2
							- context.horizontalItemShift, bounds.y
							+ displacements.get(i).y + imageSize + padding, true);
			}
		}
	}

	/**
	 * Strips carriage returns, splits on newlines, passes each line through cleanTrailing and then
	 * calls calculateLine until it returns null. The wrap width is textWidth beside the image,
	 * otherwise the wider of image and text. A null item leaves offset and both lists untouched.
	 */
	private void measureText(GC gc, TransTableItem item, Point offset,
			List<String> lines, List<Point> drawPositions) {
		if (item == null)
			return;

		int width = isHorizontal() ? textWidth : Math.max(imageSize, textWidth);
		if (item.getText() != null) {
			String[] rawLines = item.getText().replace("\r", "").split("\n");
			for (String raw : rawLines) {
				raw = cleanTrailing(raw);
				while (raw != null)
					raw = calculateLine(gc, width, offset, raw, lines,
							drawPositions);
			}
		}
	}
}
