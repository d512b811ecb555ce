/*
 * A separator item for an action strip: it has no image or text, does nothing when run, reports
 * itself disabled, and paints a faint vertical bar 2 pixels wide.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class TransSeparator implements ITransAction {

	public Image getImage() {
		return null;
	}

	public String getText() {
		return null;
	}

	public void run(int id, int configState) {
	}

	public boolean isEnabled() {
		return false;
	}

	public Rectangle getRectangle(GC gc, int itemHeight) {
		// The bar is inset 4 pixels top and bottom; an item height of 30 gives y = 4 and height =
		// 22.
		return new Rectangle(0, 4, 2, itemHeight - 8);
	}

	public void fillRectangle(GC gc, Rectangle rectangle, Color backgroundMain) {
		// Alpha 20 out of 255 keeps the bar faint. The alpha stays set on the graphics context
		// after this method returns.
		gc.setAlpha(20);
		gc.setBackground(backgroundMain);
		gc.fillRectangle(rectangle);
	}

	
}
