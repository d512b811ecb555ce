/*
 * Draws a titled group panel with a header bar, a row of clickable action icons aligned to the
 * right, and an optional error message, and it keeps room for the header and border out of its
 * client area. Each paint works out the header height from the font, draws the background for the
 * current style, draws the title with a shadow, then lays out the icons from the right edge and
 * caches their rectangles in actionLocations. The inner mouse listener hit-tests those cached
 * rectangles to track hovering and to run an action on click, so clicks and hovering only work
 * after a paint has filled the cache. The visible actions come from getActions, which filters the
 * stored list through the access control, or keeps only help actions when actions are disabled.
 * Any change to the list or to the enabled flag drops the cache.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class TransGroup extends TransPaintedCanvas implements ITransBackgroundContributor {

	public enum GroupStyle {ROUNDED, RIGHT_BORDER};
	
	/**
	 * Each color is created per instance in the constructor and released in dispose.
	 */
	protected Color white;
	protected Color black;
	protected Color lightGray;
	protected Color lightRed;
	protected Color darkGray;
	protected Color lightBlue;
	protected String text;
	/**
	 * Font line height plus 12 pixels, recomputed on every paint; computeTrim and getClientArea
	 * reserve this much at the top.
	 */
	protected int headerHeight;
	protected GroupStyle style = GroupStyle.ROUNDED;
	
	private List<ITransAction> actions = null;
	protected Rectangle [] actionLocations = null;
	protected ITransAction actionHovering = null;
	protected int actionPadding = 6;
	protected boolean error = false;
	private String errorMessage;
	private boolean actionsEnabled = true;

	/**
	 * When an access control is found, it can change the title before it is shown; a null title
	 * stays null.
	 */
	public String getText() {
		if( text == null )
			return null;
		ITransAccessControl accessControl = findAccessControl();
		if( accessControl == null )
			return text;
		else
			return accessControl.wrapText(this, text);
	}
	
	public void setText(String text) {
		this.text = text;
		if( !isDisposed() )
			redraw();
	}

	public void setActionsEnabled( boolean enabled) {
		this.actionsEnabled = enabled;
		actionLocations = null; // force re-compute on next paint
		redraw();
	}
	
	/**
	 * Only the direct children are enabled or disabled, not their descendants.
	 */
	public void setChildrenEnabled( boolean enabled) {
		Control[] children = getChildren();
		if( children == null)
			return;
		for( Control child: children) 
			child.setEnabled(enabled);
	}
	
	public TransGroup(String id, ITransBrandingProvider brandingProvider, Composite parent) {
		super(id, brandingProvider, parent, 0);
		
		white = new Color(parent.getDisplay(), 255, 255, 255);
		black = new Color(parent.getDisplay(), 0, 0, 0);
		lightGray = new Color(parent.getDisplay(), 210, 210, 210);
		darkGray = new Color(parent.getDisplay(), 60, 60, 60);
		lightBlue = new Color(Display.getCurrent(), 180, 180, 255);
		lightRed = new Color(Display.getCurrent(), 255, 190, 160);
				
		// A temporary GC measures the font so that the header height is right for layout before
		// the first paint.
		GC gc = new GC(this);
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setFont(getFont());

        headerHeight = gc.getFontMetrics().getHeight() + 12;

		gc.dispose();
		
		GroupMouseListener listener = new GroupMouseListener();
		addMouseListener(listener);
		addMouseMoveListener(listener);
		addMouseTrackListener(listener);
		
	}

	@Override
	protected void doOnPaint(PaintEvent pe, Rectangle rect) {		

		Rectangle local = getBounds();
		pe.gc.setAdvanced(true);
		pe.gc.setFont(getFont());
		pe.gc.setAntialias(SWT.ON);
		pe.gc.setTextAntialias(SWT.ON);

        // The height is measured again here because the font may have changed since the
        // constructor ran.
        headerHeight = pe.gc.getFontMetrics().getHeight() + 12;
		
		// background		
		switch( style) {
		case ROUNDED:
			drawRounded(pe, local, headerHeight);
			break;
		case RIGHT_BORDER:
			drawRightBorder(pe, local, headerHeight);
			break;
		}
		

		String loc_name = getText();
		
		if( loc_name != null ) {
			// The title is drawn twice: first in semi-transparent white one pixel down and to the
			// right, then in dark gray on top, which gives a light shadow.
			pe.gc.setAlpha(190);
			pe.gc.setForeground(white);
			pe.gc.drawString(loc_name, (int)10f, (int)7f, true);
			
			
			pe.gc.setAlpha(255);			
			pe.gc.setForeground(darkGray);
			pe.gc.drawString(loc_name, (int)9f, (int)6f, true);
		}

		// Right edge for the error text when there are no actions; the action layout below moves
		// it to six pixels left of the first icon.
		int xmin = local.width - 5 - 6;
		// draw actions
		
		List<ITransAction> actions = getActions();
		if( actions != null ) {
			
			// Locations are cached per action and rebuilt only when the visible action count
			// changes or an action is added or removed or actions are enabled or disabled; indices
			// match the filtered list from getActions(), not the raw list. Only x is reassigned on
			// each paint; width, height and y stay as cached.
			if( actionLocations == null || actionLocations.length != actions.size() ) {
			
				actionLocations = new Rectangle[actions.size()];
				for( int i = 0; i < actionLocations.length; i++) {
					ITransAction action = actions.get(i);
					if (action instanceof TransSeparator) {
						TransSeparator separator = (TransSeparator) action;
						actionLocations[i] = separator.getRectangle(pe.gc, headerHeight);
					} else {
						Rectangle ar = action.getImage().getBounds();
						actionLocations[i] = new Rectangle( 0, (headerHeight-ar.height)/2, ar.width, ar.height);
					}
				}
			}

			// Total width is 10 plus each icon width plus the padding between icons; for example,
			// three 16-pixel icons with padding 6 give 10+48+12=70, so on a 300-pixel-wide group
			// the icons start at x=230 and the error text ends at 224.
			int total_width = 10;			
			for( int i = 0; i < actionLocations.length; i++) {
				if( i > 0 )
					total_width += actionPadding;
				
				total_width += actionLocations[i].width;
			}			

			int xstart = local.width - total_width;
			xmin = xstart - 6;
			
			for( int i = 0; i < actionLocations.length; i++) {
				Rectangle ar = actionLocations[i];
				ITransAction action = actions.get(i);
				ar.x = xstart;
				
				ITransAccessControl accessControl = findAccessControl();
				
				// An action looks enabled only when the group and its actions are enabled, the
				// access control allows it, and the action itself agrees; a help action skips the
				// first two checks.
				boolean enabled = isEnabled() && actionsEnabled;
				
				if( enabled ) {
					enabled = accessControl == null || accessControl.isEnabled(action);
				}
				
				if( action instanceof ITransHelpAction )
					enabled = true;
				if( enabled )
					enabled = action.isEnabled();
				
				if( enabled ) {					
					if( actionHovering == action ) {
						pe.gc.setAlpha(120);						
						pe.gc.setBackground(lightBlue);
					}
					else {
						pe.gc.setAlpha(60);
						pe.gc.setBackground(white);						
					}
					// A rounded box behind each enabled icon is tinted light blue while the mouse
					// hovers over it.
					pe.gc.fillRoundRectangle( ar.x-2, ar.y-2, ar.width+3, ar.height+4, 5, 5);
					
					pe.gc.setAlpha(110);
					pe.gc.setForeground(lightGray);
					pe.gc.drawRoundRectangle( ar.x-2, ar.y-2, ar.width+3, ar.height+4, 5, 5);
				}
				
				// Disabled icons are drawn at alpha 50, so they stay visible but faded.
				pe.gc.setAlpha(enabled ? 255 : 50);
				if (action instanceof TransSeparator) {
					TransSeparator separator = (TransSeparator) action;
					separator.fillRectangle(pe.gc, ar, black);
				} else {
					pe.gc.drawImage(action.getImage(), ar.x, ar.y);
				}

				xstart += ar.width;
				xstart += actionPadding;
			}
			

			
		}
		
		if( errorMessage != null ) {
			int x = xmin;
			Point ext = pe.gc.textExtent(errorMessage);
			x -= ext.x;

			pe.gc.setAlpha(190);
			pe.gc.setForeground(darkGray);
			pe.gc.drawString(errorMessage, x, 6, true);
		}
		
	}

	public void setStyle(GroupStyle style) {
		this.style = style;
		
	}

	protected void drawRounded(PaintEvent pe, Rectangle local, int headerHeight) {
		// An SWT Image needs a positive width and height, so an empty group draws nothing.
		if( local.width == 0 || local.height == 0)
			return;
		
		pe.gc.setForeground(white);
		pe.gc.setBackground(white);
		pe.gc.setAlpha(60);
		pe.gc.fillRoundRectangle(0, 0, local.width, local.height, 10, 10);
				
		
		// The header is drawn into an off-screen image and then blended in at alpha 80; while an
		// error is set its color turns light red.
		Image header = new Image(getDisplay(), local.width, headerHeight);
		GC hgc = new GC(header);
		try {
			hgc.setAdvanced(true);
			hgc.setAntialias(SWT.ON);
			hgc.setForeground(error ? lightRed : lightGray);
			hgc.setBackground(error ? lightRed : lightGray);
			hgc.fillRoundRectangle(0, 0, local.width, headerHeight-1, 10, 10);
			// This fill covers the lower half of the header, so only the top corners stay rounded
			// where it meets the body.
			hgc.fillRectangle(0, headerHeight/2 - 1, local.width, headerHeight-headerHeight/2);
		
			hgc.drawRoundRectangle(0, 0, local.width-1, headerHeight-1, 10, 10);
						
			hgc.setAlpha(80);
			hgc.setForeground(darkGray);
			hgc.drawLine(0, headerHeight-1, local.width-1, headerHeight-1);
		} finally {
			hgc.dispose();
		}			
		
		pe.gc.setAlpha(80);
		pe.gc.drawImage(header, 0, 0);
		header.dispose();
		

		pe.gc.setAlpha(255);
		pe.gc.setForeground(lightGray);
		pe.gc.setBackground(lightGray);
		pe.gc.drawRoundRectangle(0, 0, local.width-1, local.height-1, 10, 10);
	}

	/**
	 * This style has no rounded corners and draws only the top and right border lines; the header
	 * color does not change when there is an error.
	 */
	protected void drawRightBorder(PaintEvent pe, Rectangle local, int headerHeight) {
		pe.gc.setForeground(white);
		pe.gc.setBackground(white);
		pe.gc.setAlpha(60);
		pe.gc.fillRectangle(0, 0, local.width, local.height);		

		pe.gc.setForeground(lightGray);
		pe.gc.setBackground(lightGray);
		pe.gc.fillRectangle(0, 0, local.width, headerHeight-1);
	
		pe.gc.drawRectangle(0, 0, local.width-1, headerHeight-1);
					
		pe.gc.setAlpha(80);
		pe.gc.setForeground(darkGray);
		pe.gc.drawLine(0, headerHeight-1, local.width-1, headerHeight-1);
		
		pe.gc.setAlpha(255);
		pe.gc.setForeground(lightGray);
		pe.gc.drawLine(0, 0, local.width-1, 0);		
		pe.gc.drawLine(local.width-1, 0, local.width-1, local.height);
	}
	
	/**
	 * Removes trailing spaces and tabs one character at a time, so "ab \t" becomes "ab" and a
	 * blank string becomes empty; a null string would throw.
	 */
	protected String cleanTrailing(String str) {
		while(str.length() > 0 && (str.endsWith("\t") || str.endsWith(" ") ) )
			str = str.substring(0, str.length()-1);
		
		return str;
	}

	@Override
	public void dispose() {
		// The colors are released after the widget itself is disposed.
		super.dispose();
		white.dispose();
		black.dispose();
		lightGray.dispose();
		darkGray.dispose();
		lightBlue.dispose();
		lightRed.dispose();
	}

	/**
	 * Paints the same translucent white wash as the group body; the GC colors and alpha are
	 * restored in finally so the caller's GC is left as it was.
	 */
	@Override
	public void drawBackground(GC gc, Rectangle bounds) {
		Color prevForeground = gc.getForeground();
		Color prevBackground = gc.getBackground();
		int prevAlpha = gc.getAlpha();
		try {
			gc.setForeground(white);
			gc.setBackground(white);
			gc.setAlpha(60);
			gc.fillRectangle( 0, 0, bounds.width, bounds.height);
		} finally {
			gc.setForeground(prevForeground);
			gc.setBackground(prevBackground);
			gc.setAlpha(prevAlpha);			
		}
		
	}

	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		Rectangle result = super.computeTrim(x, y, width, height);
		result.x -= 1;
		result.y -= headerHeight;
		result.width += 2;
		result.height += headerHeight + 1;
		return result;
	}
	
	@Override
	public Rectangle getClientArea() {
		Rectangle results = super.getClientArea();
		results.x += 1;
		results.y += headerHeight;
		results.width -= 2;
		results.height -= headerHeight+1;
		return results;
	}
	
	public void addAction(ITransAction action) {
		if( actions == null )
			actions = new ArrayList<ITransAction>();
		actions.add(action);
		actionLocations = null; // force re-compute on next paint
	}
	
	/**
	 * The list becomes null again when it is empty, so getActions returns null as it did before
	 * any action was added.
	 */
	public void removeAction(ITransAction action) {
		actions.remove(action);
		actionLocations = null; // force re-compute on next paint
		if (actions.isEmpty()) {
			actions = null;
		}
	}

	/**
	 * The error flag also turns the rounded header light red on the next paint.
	 */
	public void setErrorMessage(String message) {
		error = true;
		errorMessage = message;
		redraw();
	}

	public void hideErrorMessage() {
		error = false;
		errorMessage = null;
		redraw();
	}
	
	/**
	 * The rectangles and indices come from the last paint and match the filtered getActions list,
	 * not the raw list.
	 */
	public ITransAction getActionAt(int x, int y) {
		Point location = new Point( x, y);
		if( actionLocations != null )
			for( int i = 0; i < actionLocations.length; i++)
				if( actionLocations[i] != null && actionLocations[i].contains(location) )
					return getActions().get(i);

		return null;
	}
	
	public ITransAction getAction(int index) {
		if( getActions() != null) {
			return getActions().get(index);
		}
		return null;
	}
	
	public ITransAction getActionByAutomationId(String txt) {
		if (getActions() != null) {
			for (ITransAction action : getActions()) {
				if( action instanceof ITransAutomationID ) {
					if (txt.equals(((ITransAutomationID)action).getAutomationID())){
						return action;
					}
				}
				
			}
		}
		return null;
	}
	
	/**
	 * This returns the cached rectangle object itself, whose x is rewritten on every paint; an
	 * unknown action or an empty cache gives an empty rectangle.
	 */
	public Rectangle getBounds(ITransAction action) {
		int index = getActionIndex(action);
		if( index >= 0 && actionLocations != null )
			return actionLocations[index];
		return new Rectangle(0,0,0,0);	
	}
	
	public int getActionIndex(ITransAction action) {
		if (getActions() != null) {
			return getActions().indexOf(action);
		}
		return -1;
	}
	
	public int getActionCount() {
		return getActions() != null ? getActions().size() : 0; 
	}
	
	/**
	 * Builds one "text=x,y" entry per cached location, each followed by "|", using the positions
	 * from the last paint.
	 */
	public String getActionCoords() {
		StringBuilder result = new StringBuilder();
		if( getActions() == null || actionLocations == null)
			return ""; //$NON-NLS-1$
		
		for( int i = 0; i < actionLocations.length; i++) {
			result.append(getAction(i).getText()).append("=").append(actionLocations[i].x)
				.append(",").append(actionLocations[i].y); //$NON-NLS-1$ //$NON-NLS-2$
			
			if( actionLocations.length > i)
				result.append("|"); //$NON-NLS-1$
		}
		
		return result.toString();
	}
	
	public String getActionText(ITransAction action) {
		if(action != null) {
			return action.getText();
		}
		return null;
	}

	/**
	 * clicking records that the button went down over an action; the action runs on release only
	 * if the pointer is still over an action.
	 */
	public class GroupMouseListener implements MouseListener, MouseMoveListener, MouseTrackListener{
		
		private boolean clicking = false;
		
		public void mouseDoubleClick(MouseEvent e) {
		}
		
		public void mouseDown(MouseEvent e) {
			if( actionLocations == null)
				return;
			
			if( actionHovering != null )
				clicking = true;
		}

		public void actionEnablement(boolean actionEnabled) {
		}
		
		public void mouseUp(MouseEvent e) {
			if( actionLocations == null)
				return;
			
			if( clicking ) {
				// On release the hovered action is checked again with the same rules as in paint,
				// minus the group and actionsEnabled checks, because enablement or access may have
				// changed since it was drawn.
				ITransAccessControl accessControl = findAccessControl();
				if( actionHovering != null && actionHovering.isEnabled() && ( accessControl == null
						|| actionHovering instanceof ITransHelpAction || accessControl.isEnabled(actionHovering) ) ) {
					// The hover state and the tooltip are cleared, and a redraw is asked for,
					// before the action runs, so the highlight does not stay on.
					ITransAction action = actionHovering;
					clicking = false;
					actionHovering = null;
					setToolTipText(null);
					redraw();
					int x = -1;
					int y = -1;
					int index = getActions().indexOf(action);
					if (index != -1) {
						Rectangle bounds = actionLocations[index];
						Point anchor = toDisplay(bounds.x, bounds.y);
						// Both coordinates add half the icon height to the icon's top-left corner
						// in display coordinates; when the action is not found, it gets -1, -1.
						x = anchor.x + (bounds.height/2);
						y = anchor.y + (bounds.height/2);
					}
					
					action.run(x, y);
				}
				
				clicking = false;
			}
		}
		
		public void mouseEnter(MouseEvent e) {
		}
		
		public void mouseExit(MouseEvent e) {
			if( actionLocations == null)
				return;
			
			// Leaving the control clears the hover highlight and the tooltip, so no highlight
			// stays on after the mouse is gone.
			if( clicking || actionHovering != null ) {
				actionHovering = null;
				setToolTipText(null);
				redraw();
			}
		}
		
		public void mouseMove(MouseEvent e) {
			if( actionLocations == null)
				return;
			ITransAction prevAction = actionHovering;
			actionHovering = null;
			Point p = new Point( e.x, e.y);
			// The first cached rectangle that contains the pointer wins; the redraw and tooltip
			// update happen only when the hovered action changes.
			for( int i = 0; i < actionLocations.length; i++) {
				if( actionLocations[i].contains(p) ) {
					actionHovering = getActions().get(i);
					break;
				}
			}
			if( prevAction != actionHovering) {
				redraw();
				if( actionHovering != null )
					setToolTipText( actionHovering.getText() );
				else
					setToolTipText( null );
			}
		}
		
		public void mouseHover(MouseEvent e) {
		}

	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName()).append(" [").append(getText()).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
		return b.toString();
	}

	/**
	 * With actions enabled and no access control, this returns the stored list itself; otherwise
	 * it builds a new list of the visible actions, or only the help actions when actions are
	 * disabled.
	 */
	protected List<ITransAction> getActions() {
		if (actions == null) {
			return actions;
		}

		List<ITransAction> filteredActions = new ArrayList<ITransAction>();
		if (actionsEnabled) {
			ITransAccessControl accessControl = findAccessControl();
			if (accessControl == null) {
				return actions;
			}
			for (ITransAction action : actions) {
				if (accessControl.isVisible(action)) {
					filteredActions.add(action);
				}
			}
		} else {
			for (ITransAction action : actions)
				if (action instanceof ITransHelpAction) {
					filteredActions.add(action);
				}
		}
		
		return filteredActions;
	}
	
	/**
	 * Each ID is followed by " || "; unlike getActions, an enabled group with no access control
	 * gives an empty string here.
	 */
	public String getAutomatedActionsID(){
		StringBuilder sb = new StringBuilder();
		if( actions == null)
			return sb.toString();

		if (actionsEnabled) {
			ITransAccessControl accessControl = findAccessControl();
			if (accessControl == null)
				return sb.toString();

			for (ITransAction action : actions)
				if (action instanceof ITransAutomationID
						&& accessControl.isVisible( action ) )
					sb.append(((ITransAutomationID) action).getAutomationID())
							.append(" || "); //$NON-NLS-1$

		} else {
			for (ITransAction action : actions)
				if (action instanceof ITransHelpAction)
					sb.append(((ITransHelpAction) action).getAutomationID())
							.append(" || "); //$NON-NLS-1$

		}
		
		
		return sb.toString();
	}
}
