package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Paints the background that a child widget shows through, into the given bounds.
 */
public interface ITransBackgroundContributor {

	void drawBackground(GC gc, Rectangle bounds);
}
