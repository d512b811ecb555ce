package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * ITransTableRenderer interface implemented by specific TransTable rendering instances.
 */
public interface ITransTableRenderer {

	/**
	 * layout must run before render, which paints each item at the bounds layout assigned.
	 * NavTreeRowRenderer.revealItem ignores an index of -1.
	 */
	void layout( TransTableContext context );

	void render( GC gc, TransTableContext context );

	void hookTo( TransTable table );

	void unhookFrom( TransTable table );

	Point computeSize( TransTableContext context, int wHint, int hHint );

	// scrolls so that the item at the given index is visible
	void revealItem( int itemId );
}
