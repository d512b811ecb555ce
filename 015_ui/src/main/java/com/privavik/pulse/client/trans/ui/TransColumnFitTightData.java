/*
 * Column layout data that computes a width fitting a column's header and cells. It collects the
 * header text and each non-null cell string into a set, measures each string once with the table's
 * font, and adds the widest image width plus two, and then extraPadding.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class TransColumnFitTightData extends ColumnLayoutData {

	/**
	 * Pixels added to the computed width.
	 */
	public int extraPadding = 2;
	
	public TransColumnFitTightData() {
		// The column is marked as not resizable.
		super(false);
	}

	public int calculateWidth(TransTableContext tableContext, int column) {
		// A set is used so that duplicate strings are measured only once.
		Set strings = new HashSet();
		strings.add(tableContext.columns[column].getText());
		int maxImageHeight = 0;
		for (int index = 0; index < tableContext.itemCount; index++) {
			TransTableItem item = tableContext.items[index];
			if (item != null) {
				String text = item.strings[column];
				if (text != null) {
					strings.add(text);
				}
				if (item.images != null) {
					Image value = item.images[column];
					if (value != null) {
						Rectangle bounds = value.getBounds();
						// The variable holds the widest image width plus 2; for example, an image
						// 16 pixels wide gives 18.
						maxImageHeight = Math.max(maxImageHeight, bounds.width + 2);
					}
				}
			}
		}
		int maxStringWidth = 0;
		// The GC is disposed after measuring to release its native resources.
		GC gc = new GC(tableContext.table);
		gc.setFont(tableContext.table.getFont());
		for (Iterator iter = strings.iterator(); iter.hasNext();) {
			String text = (String) iter.next();
			Point stringSize = gc.textExtent(text);
			maxStringWidth = Math.max(stringSize.x, maxStringWidth);
		}
		gc.dispose();
		// For example, a widest string of 60, an image 16 wide and padding of 2 give 60 + 18 + 2 =
		// 80.
		return maxStringWidth + maxImageHeight + extraPadding;
	}
}
