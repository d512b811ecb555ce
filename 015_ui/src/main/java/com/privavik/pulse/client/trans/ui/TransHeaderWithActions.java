/*
 * Draws a header strip with an optional image, a text label (bold by default) and a right-aligned
 * row of action icons and separators, and lets the user click those actions. The paint pass works
 * out each action's rectangle, caches it in actionLocations and sets its x position. The nested
 * mouse listener uses those cached rectangles to track which action is hovered and to run an
 * action on press and release. Hit testing therefore only works after at least one paint since the
 * last addAction or removeAction. Colors and the bold font are released when the widget is
 * disposed.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TransHeaderWithActions extends TransPaintedCanvas implements
		ITransBackgroundContributor {

	/**
	 * Created in the constructor from the parent's display and released by the constructor's
	 * dispose listener.
	 */
	protected Color white;
	protected Color black;
	protected Color lightGray;
	protected Color lightBlue;

	protected String text;
	/**
	 * Font line height plus 6 pixels, measured in the constructor and again on each paint; a
	 * 15-pixel font gives 21. It is the base height in computeSize and the band in which action
	 * icons are centred.
	 */
	protected int headerHeight;
	
	/**
	 * Null while there are no actions; removeAction sets it back to null when the last one goes.
	 */
	protected List<ITransAction> actions = null;
	/**
	 * Parallel to actions, index for index; null means the next paint must rebuild it. Paint
	 * writes each x, and mouse handling and getBounds read these rectangles.
	 */
	protected Rectangle[] actionLocations = null;
	/**
	 * Action currently under the pointer; it drives the highlight, the tooltip and which action a
	 * click runs.
	 */
	protected ITransAction actionHovering = null;
	protected int actionPadding = 6;
	protected int minimumHeight = 0;
	
	protected Image image;

	public TransHeaderWithActions( String id, ITransBrandingProvider branding, Composite parent ) {
		this( id, branding, parent, true);
	}
	
	/**
	 * With usesBoldFont, the bold font is built from the shell font's first FontData entry and is
	 * disposed along with this widget.
	 */
	public TransHeaderWithActions( String id, ITransBrandingProvider branding, Composite parent, boolean usesBoldFont) {
		
		super( id, branding, parent, SWT.NONE );
		
		if (usesBoldFont) {
			FontData fd[] = getShell().getFont().getFontData();
			Font boldFont = new Font(getDisplay(), fd[0].getName(), fd[0].getHeight(), fd[0].getStyle() | SWT.BOLD);
			addDisposeListener(new DisposeFontListener(boldFont));
			setFont( boldFont );
		}
		
		white = new Color(parent.getDisplay(), 255, 255, 255);
		black = new Color(parent.getDisplay(), 0, 0, 0);
		lightGray = new Color(parent.getDisplay(), 210, 210, 210);
		lightBlue = new Color(parent.getDisplay(), 180, 180, 255);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				white.dispose();
				black.dispose();
				lightGray.dispose();
				lightBlue.dispose();
			}
		});

		// A temporary GC measures the font before the first paint so computeSize already has a
		// height; it is disposed straight away.
		GC gc = new GC(this);
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setFont(getFont());
		headerHeight = gc.getFontMetrics().getHeight() + 6;
		gc.dispose();
		
		// One listener instance serves press, move and exit events so they share the clicking flag
		// and the hover state.
		GroupMouseListener listener = new GroupMouseListener();
		addMouseListener( listener );
		addMouseMoveListener( listener );
		addMouseTrackListener( listener );
		applyAccessControl(parent);
	}
	
	/**
	 * Creates a clone font based on the provided control's font. The font returned will
	 * be properly disposed when the control is disposed.
	 * @param control the control to queue font creation and disposal on
	 * @param heightDelta if non zero, the height of the font will be adjusted by this value
	 * @param modifiers a set of SWT font modifiers
	 * @return a new font instance
	 * @see SWT#NORMAL
	 * @see SWT#BOLD
	 * @see SWT#ITALIC
	 */
	public Font createManagedFont(Control control, int heightDelta, int modifiers) {
		// Only the first FontData entry is used; for example, a 10-point normal font with
		// heightDelta 2 and SWT.BOLD gives a 12-point bold font.
		FontData fd[] = control.getFont().getFontData();
		Font boldFont = new Font(control.getDisplay(), fd[0].getName(), fd[0].getHeight() + heightDelta, fd[0].getStyle() | modifiers);
		control.addDisposeListener(new DisposeFontListener(boldFont));
		return boldFont;
	}

	/**
	 * Ties a font's lifetime to a control, and swallows any exception thrown while disposing it.
	 */
	private static final class DisposeFontListener implements DisposeListener {
		/** font to dispose when the control is disposed as well */
		private Font fontToDispose;

		/**
		 * Constructs a new listener for disposing the given font.
		 * @param fontToDispose the font to dispose
		 */
		public DisposeFontListener( Font fontToDispose ) {
			this.fontToDispose = fontToDispose;
		}

		public void widgetDisposed( DisposeEvent e ) {
			try {
				fontToDispose.dispose();
			} catch( Exception e2 ) {
				// ignore
			}
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		if (!isDisposed())
			redraw();
	}

	@Override
	protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
		Rectangle bounds = getBounds();
		e.gc.setAdvanced(true);
		e.gc.setFont(getFont());
		e.gc.setAntialias(SWT.ON);
		e.gc.setTextAntialias(SWT.ON);
		FontMetrics metrics = e.gc.getFontMetrics();
		headerHeight = metrics.getHeight() + 6;

		boolean enabled = isEnabled();
		// When the widget is disabled, the image and label are drawn at half opacity; alpha goes
		// back to 255 before the actions are drawn.
		if (!enabled)
			e.gc.setAlpha(128);

		// draw icon
		int startTextAt = 0;
		if (image != null) {
			Rectangle imageRect = image.getBounds();
			// The image is centred in the full widget height, and the label starts 4 pixels to the
			// right of it.
			e.gc.drawImage(image, 0, (bounds.height - imageRect.height) / 2);
			startTextAt += imageRect.width + 4;
		}
		
		// draw the text label
		e.gc.setForeground(black);
		// The offset is headerHeight/2 - fontHeight/2; with a font height of 15 that is 10 - 7 =
		// 3. The true flag draws the text with a transparent background.
		e.gc.drawString(text, startTextAt,
				headerHeight / 2 - metrics.getHeight() / 2, true);

		e.gc.setAlpha(255);
		
		if (actions == null)
			return;

		// Separators size themselves through getRectangle, and icons take their image size,
		// centred in the header; a 16-high icon in a 21-high header gets y = 2.
		if (actionLocations == null || actionLocations.length != actions.size()) {
			actionLocations = new Rectangle[actions.size()];
			for( int i=0; i<actionLocations.length; ++i ) {
				ITransAction action = actions.get(i);
				if (action instanceof TransSeparator) {
					actionLocations[i] = ((TransSeparator) action).getRectangle(e.gc, headerHeight);
				} else {
					Rectangle actionRect = action.getImage().getBounds();
					actionLocations[i] = new Rectangle(0, (headerHeight - actionRect.height) / 2, actionRect.width, actionRect.height);
				}
			}
		}

		// Total row width is the sum of the widths plus padding between neighbours; three 16-wide
		// icons give 16+6+16+6+16 = 60.
		int actionWidth = 0;
		for( int i=0; i<actionLocations.length; ++i ) {
			if(i > 0)
				actionWidth += actionPadding;
			actionWidth += actionLocations[i].width;
		}
		
		// The row is right-aligned with a 2-pixel margin. In a 200-wide header the three icons
		// land at x = 138, 160 and 182.
		int actionX = bounds.width - actionWidth - 2;
		for( int i=0; i<actionLocations.length; ++i ) {

			Rectangle actionBounds = actionLocations[i];
			ITransAction action = actions.get(i);
			
			actionBounds.x = actionX;
			
			// An action is highlighted only if both it and the header are enabled: light blue at
			// alpha 120 when hovered, otherwise white at alpha 60, in a rounded box slightly
			// larger than the icon.
			boolean actionEnabled = action.isEnabled() && isEnabled();
			if (actionEnabled) {				
				if (actionHovering == action) {
					e.gc.setAlpha(120);
					e.gc.setBackground(lightBlue);
				} else {
					e.gc.setAlpha(60);
					e.gc.setBackground(white);
				}
				e.gc.fillRoundRectangle(
						actionBounds.x - 2,
						actionBounds.y - 2,
						actionBounds.width + 3,
						actionBounds.height + 4,
						5, 5);
				
				if (isEnabled()) {
					e.gc.setAlpha(110);
					e.gc.setForeground(lightGray);
					e.gc.drawRoundRectangle(
							actionBounds.x - 2,
							actionBounds.y - 2,
							actionBounds.width + 3,
							actionBounds.height + 4,
							5, 5);
				}
			}
			// Disabled actions are drawn faintly at alpha 50.
			e.gc.setAlpha(actionEnabled ? 255 : 50);
			if (action instanceof TransSeparator)
				((TransSeparator) action).fillRectangle(e.gc, actionBounds, black);
			else
				e.gc.drawImage(action.getImage(), actionBounds.x, actionBounds.y);

			actionX += actionBounds.width + actionPadding;
		}
	}

	public void dispose() {
		super.dispose();
		white.dispose();
		black.dispose();
		lightGray.dispose();
		lightBlue.dispose();
	}

	/**
	 * Washes the given area with translucent white starting at the origin; the finally block
	 * restores the GC's colors and alpha so the caller's GC is left unchanged.
	 */
	public void drawBackground(GC gc, Rectangle bounds) {

		Color oldForeground = gc.getForeground();
		Color oldBackground = gc.getBackground();
		int oldAlpha = gc.getAlpha();
		try {
			gc.setForeground(white);
			gc.setBackground(white);
			gc.setAlpha(60);
			gc.fillRectangle(0,0,bounds.width, bounds.height);
		} finally {
			gc.setForeground(oldForeground);
			gc.setBackground(oldBackground);
			gc.setAlpha(oldAlpha);
		}
	}

	/**
	 * hHint is ignored. The width is the text extent plus 22 per action (16 plus padding) plus the
	 * image width; text 80 wide, two actions and a 16-wide image give 140. wHint can only widen
	 * the result, and the height is the largest of headerHeight, the image height and
	 * minimumHeight.
	 */
	public Point computeSize(int wHint, int hHint) {
		Point result = new Point(0, headerHeight);

		GC gc = new GC(this);
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setFont(getFont());
		try {
			Point pt = gc.textExtent(text);
			result.x = pt.x;
		} finally {
			gc.dispose();
		}

		if (actions != null)
			result.x += actions.size()*(actionPadding + 16);

		if (image != null) {
			Rectangle r = image.getBounds();
			result.x += r.width;
			result.y = Math.max(r.height, result.y);
		}

		if (wHint > 0) {
			result.x = Math.max(result.x, wHint);
		}
		result.y = Math.max(minimumHeight, result.y);
		return result;
	}
	
	public void setMinimumHeight(int minimumHeight)
	{
		this.minimumHeight = minimumHeight;
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		return computeSize(wHint, hHint);
	}
	
	public void addAction(ITransAction action) {
		if (actions == null)
			actions = new ArrayList<ITransAction>();
		actions.add(action);
		// Clearing the cache forces the next paint to lay the actions out again.
		actionLocations = null;
	}
	
	/**
	 * The cache is cleared as well. An empty list becomes null, so getActionCount returns 0 and
	 * paint skips the action row.
	 */
	public void removeAction(ITransAction action) {
		actions.remove(action);
		actionLocations = null;
		if (actions.isEmpty()) {
			actions = null;
		}
	}
	
	/**
	 * Hit-tests against the rectangles from the last paint; returns null if nothing has been
	 * painted yet or no rectangle contains the point.
	 */
	public ITransAction getActionAt(int x, int y) {
		Point point = new Point(x, y);
		if (actionLocations != null) {
			for (int i = 0; i < actionLocations.length; i++) {
	    		if (actionLocations[i] != null && actionLocations[i].contains(point)) {
	    			return actions.get(i);
	    		}
	    	}
		}
		return null;
	}

	public ITransAction getAction( int index ) {
		if( actions != null ) {
			return actions.get( index );
		}
		return null;
	}
	
	/**
	 * Returns the rectangle from the last paint, or an empty rectangle when the action is unknown
	 * or no layout exists yet.
	 */
	public Rectangle getBounds( ITransAction action ) {
		int index = getActionIndex( action );
		if( index >= 0 && actionLocations != null ) {
			return actionLocations[ index ];
		}
		return new Rectangle( 0, 0, 0, 0 );
	}
	
	public int getActionIndex( ITransAction action ) {
		if( actions != null ) {
			return actions.indexOf( action );
		}
		return -1;
	}

	public int getActionCount() {
		if( actions != null ) {
			return actions.size();
		}
		return 0;
	}
	
	public String getActionText(ITransAction action) {
		if( action != null ) {
			return action.getText();
		}
		return null;
	}
	
	/**
	 * A press arms a click and the release fires it, while moves and exits keep the hover state
	 * and tooltip current.
	 */
	public class GroupMouseListener implements MouseListener,
												MouseMoveListener,
												MouseTrackListener
	{
		private boolean clicking;
		
		public GroupMouseListener() {
			this.clicking = false;
		}
		
		public void mouseDoubleClick(MouseEvent e) {
		}
		
		/**
		 * A press only arms a click when the pointer is over an action.
		 */
		public void mouseDown(MouseEvent e) {
			if (actionLocations == null)
				return;
			if (actionHovering != null)
				clicking = true;
		}
		
		/**
		 * The action runs only if the pointer is still over an enabled action on release. Hover
		 * and tooltip are cleared and a redraw is queued before running it. The action receives
		 * the display coordinates of its own centre, or -1,-1 if it is no longer in the list.
		 */
		public void mouseUp(MouseEvent e) {
			if (actionLocations == null)
				return;
			if (clicking) {			
				if (actionHovering != null && actionHovering.isEnabled()) {
					ITransAction action = actionHovering;
					clicking = false;
					actionHovering = null;
					setToolTipText(null);
					redraw();
					int x = -1;
					int y = -1;
					int index = actions.indexOf(action);
					if (index != -1) {
						Rectangle actionBounds = actionLocations[index];
						Point pt = toDisplay(actionBounds.x, actionBounds.y);
						x = pt.x + actionBounds.width / 2;
						y = pt.y + actionBounds.height / 2;
					}
					action.run(x, y);
				} else {
					clicking = false;
				}
			}
		}
		
		public void mouseEnter(MouseEvent e) {
			
		}
		
		/**
		 * Leaving the widget drops the hover highlight and tooltip.
		 */
		public void mouseExit(MouseEvent e) {
			if (actionLocations == null)
				return;
			if (clicking || actionHovering != null) {
				actionHovering = null;
				setToolTipText(null);
				redraw();
			}
		}
		
		public void mouseHover(MouseEvent e) {
		}
		
		/**
		 * Takes the first cached rectangle containing the pointer; the redraw and tooltip update
		 * happen only when the hovered action changes.
		 */
		public void mouseMove(MouseEvent e) {
			if (actionLocations == null)
				return;
			ITransAction oldHoverableButton = actionHovering;
			ITransAction hoverableButton = null;
			Point point = new Point(e.x, e.y);
			for (int i = 0; i < actionLocations.length; i++) {
	    		if (actionLocations[i].contains(point)) {
	    			hoverableButton = actions.get(i);	    			
					break;
	    		}
	    	}

			if (oldHoverableButton != hoverableButton) {
				actionHovering = hoverableButton;
				redraw();
				if (actionHovering != null)
					setToolTipText(actionHovering.getText());
				else
					setToolTipText(null);
				
			}
		}		
	}
	
	/**
	 * Takes effect on the next paint or size computation.
	 */
	public void setImage(Image image) {
		this.image = image;
	}

}
