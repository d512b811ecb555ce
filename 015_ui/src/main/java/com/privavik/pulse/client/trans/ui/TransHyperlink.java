/*
 * Shows a clickable label as an underlined link with a hand cursor. The link color is picked from
 * the parent background's brightness so it stays readable.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;

public class TransHyperlink extends TransClickableLabel {

	private Color blue;
	private Cursor handCursor;

	public TransHyperlink( String label, ITransBrandingProvider branding, Composite parent ) {
		super( label, branding, parent );
		Color base = parent.getBackground();
		// Weighted luminance of the background: light gray (240,240,240) gives 240, which is above
		// 128, so the link is blue; on a black background it is white.
		int intensity = (int) (0.2126D * base.getRed() + 0.7152D * base.getGreen() + 0.0722D * base.getBlue());
		blue = intensity > 128
		     ? new Color( getDisplay(), 0, 0, 220 )
		     : new Color( getDisplay(), 255, 255, 255 );
		setForeground( blue );
		setUnderlined( true );
		handCursor = new Cursor( getDisplay(), SWT.CURSOR_HAND );
		setCursor( handCursor );
	}

	public void setEnabled( boolean enabled ) {
		super.setEnabled( enabled );
		// The hand cursor shows only while the link is enabled.
		setCursor( enabled ? handCursor : null );
	}
	
	/**
	 * Fields are nulled after disposal so a second dispose call skips them.
	 */
	public void dispose() {
		super.dispose();
		if( blue != null ) {
			blue.dispose();
			blue = null;
		}
		if( handCursor != null ) {
			handCursor.dispose();
			handCursor = null;
		}
	}

}
