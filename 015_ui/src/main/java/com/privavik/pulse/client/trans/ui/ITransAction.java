package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * An action drawn in a header or group: its image or text, the area it takes in a row of the given
 * height and how that area is filled.
 */
public interface ITransAction {

	Image getImage();

	String getText();

	void run(int id, int configState);

	boolean isEnabled();

	Rectangle getRectangle(GC gc, int itemHeight);

	void fillRectangle(GC gc, Rectangle rectangle, Color backgroundMain);
}
