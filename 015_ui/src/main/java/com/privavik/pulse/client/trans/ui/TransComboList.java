/*
 * A canvas that draws a list of combo items through a renderer and turns mouse and keyboard input
 * into hover and selection changes. Item state such as the items, counts, hovering and selected
 * indices and scroll shifts lives in the shared TransComboContext. The listeners write that state
 * and the renderer reads it on each paint. A press or Space/Enter on a hovered item records it as
 * selected and sends a SelectionEvent with detail SWT.CR to every registered selection listener.
 * Arrow keys and mouse movement only move the hover index and request a redraw.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class TransComboList extends TransPaintedCanvas {
	
	ITransComboRenderer renderer;
	
	public TransComboContext context;
	private ListenerList selectionListeners = new ListenerList();
	
	private boolean useAdvanced = true;
	
	public TransComboList(String brandingImageID, ITransBrandingProvider branding, Composite parent, int style, TransComboContext context) {
		// The border bit is cleared from the style before it reaches the superclass, so the widget
		// is created without a native border.
		super(brandingImageID, branding, parent, style & ~SWT.BORDER);
		this.context = context;
		ClickListener clickListener = new ClickListener();
		addMouseMoveListener(clickListener);
		addMouseListener(clickListener);
		
		// Key presses go to FocusListener, which drives hover and selection from the keyboard.
		addListener(SWT.KeyDown, new FocusListener());
		
		renderer = new TransComboListRenderer(context);
		// The renderer works on the same context object, so both sides see one item state; this
		// field is set only at the end of the constructor, which is why layout tolerates a null
		// renderer.
		renderer.hookTo(this);
	}

	protected void doOnPaint(final PaintEvent e, final Rectangle background) {
		if (isDisposed())
			return;

		try {
			// setAdvanced throws SWTException where advanced graphics are unavailable; the flag is
			// then turned off so later paints skip the attempt.
			if (useAdvanced)
				e.gc.setAdvanced(true);
		} catch (SWTException ex) {
			useAdvanced = false;
		}
		// Layout runs on every paint before rendering, so item bounds and scroll values match the
		// current client area.
		renderer.layout(context);
		renderer.render(e.gc, context);		
	}

	@Override
	public void layout(boolean changed, boolean all) {
		if (renderer != null)
			renderer.layout(context);
	}
	
	@Override
	public Point computeSize(int widthHint, int heightHint, boolean changed) {
		// The renderer returns null for hints it does not handle (this renderer does so whenever a
		// height hint is given), and the superclass size is used instead.
		Point result = renderer.computeSize(context, widthHint, heightHint );
		if (result == null)
			result = super.computeSize(widthHint, heightHint, changed);
		return result;
	}
	
	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		selectionListeners.add(listener);
	}
	
	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}
	
	protected void fireSelectionChanged(final SelectionEvent event) {
		// Each listener runs inside SafeRunnable, so an exception from one is handled there and
		// the remaining listeners still receive the event.
		Object[] listeners= selectionListeners.getListeners();
		for (int i = 0; i < listeners.length; ++i) {
			final SelectionListener l = (SelectionListener) listeners[i];
			SafeRunnable.run(new SafeRunnable() {
				public void run() {
					l.widgetSelected(event);
				}
			});
		}
	}
	
	public class FocusListener implements Listener {
		public void handleEvent(Event event) {
			if (event.keyCode == SWT.SPACE || event.keyCode == SWT.CR) {
				if (context.hoveringIndex != -1) {
					TransComboItem hovered = context.items[context.hoveringIndex];
					redraw();
					context.selectedIndex = context.hoveringIndex;
					Event item_event = new Event();
					item_event.item = hovered;				
					item_event.display = getDisplay();
					item_event.widget = TransComboList.this;
					
					SelectionEvent newEvent = new SelectionEvent(item_event);
					newEvent.detail = SWT.CR;
					fireSelectionChanged(newEvent);
				}
			} else if (event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN) {

				int newIndex = context.hoveringIndex;
				
				if (event.keyCode == SWT.ARROW_DOWN) {
					
					if (context.hoveringIndex == -1) {
						// From no hover, Down goes to the first item: with 5 items Math.min(0, 4)
						// is 0, and with no items the index stays -1.
						newIndex = Math.min(0, context.itemCount - 1);
					} else {
						// Movement stops at either end instead of wrapping around.
						if (newIndex + 1 < context.itemCount)
							newIndex++;
					}
					
				} else if (event.keyCode == SWT.ARROW_UP) {
					
					if (context.hoveringIndex == -1) {
						// From no hover, Up goes to the last item, or stays -1 when itemCount is
						// 0.
						newIndex = context.itemCount - 1;
					} else {
						if (newIndex - 1 >= 0)
							newIndex--;
					}
					
				}
				
				if (context.hoveringIndex != newIndex) {
					context.hoveringIndex = newIndex;
					redraw();
				}
				
			}
		}
	};
	
	public class ClickListener implements MouseListener, MouseMoveListener {
		/**
		 * Set when a press lands on an item; while it is true, mouse movement no longer changes
		 * the hover index. Only a later press that misses every item clears it, because mouseUp
		 * does nothing.
		 */
		private boolean clicking = false;
		
		public void mouseDoubleClick(MouseEvent e) {
		}

		public void mouseDown(MouseEvent e) {
			// Mouse coordinates are shifted into the unscrolled space in which item bounds are
			// laid out.
			Point p = relativize(e);
			
			checkHoverLocation(p);
			
			// The press is hit-tested first, so a click selects the item under the pointer even if
			// no move event had set the hover.
			if (context.hoveringIndex < context.itemCount && context.hoveringIndex != -1) {
				TransComboItem hovered = context.items[context.hoveringIndex];
				
				context.selectedIndex = context.hoveringIndex;
				
				redraw();
				
				Event item_event = new Event();
				item_event.item = hovered;				
				item_event.display = getDisplay();
				item_event.widget = TransComboList.this;
				
				SelectionEvent newEvent = new SelectionEvent(item_event);
				newEvent.detail = SWT.CR;
				fireSelectionChanged(newEvent);
				
				clicking = true;
			} else {
				// A press outside all items clears the hover and turns hover tracking on mouse
				// movement back on.
				clicking = false;
				context.hoveringIndex = -1;
			}
		}

		public void mouseUp(MouseEvent e) {
		}

		public void mouseMove(MouseEvent e) {
			Point p = relativize(e);
			
			if (!clicking)
				checkHoverLocation(p);
		}
		
		protected void checkHoverLocation(Point location) {
			int old = context.hoveringIndex;
			
			// The first item whose hover area contains the point wins, and no match leaves -1; a
			// repaint is requested only when the index changed.
			context.hoveringIndex = -1;
			
			for (int i = 0; i < context.itemCount; i++) {
				if (context.items[i].containsInHover(location)) {
					context.hoveringIndex = i;
					break;
				}
			}
			
			if (old != context.hoveringIndex)
				redraw();
		}
		
		private Point relativize(MouseEvent e) {
			// Adding the shifts converts widget coordinates to item coordinates: with 17-pixel
			// rows starting at 0 and verticalItemShift 34, a press at y 5 tests y 39, which is the
			// third row.
			return new Point(e.x + context.horizontalItemShift, e.y + context.verticalItemShift);
		}
	}
}
