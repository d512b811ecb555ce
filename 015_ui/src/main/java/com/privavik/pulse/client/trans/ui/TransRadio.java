/*
 * A label-based radio control that paints one of four branding images to the left of its text,
 * picked by selection state and by whether it has focus while enabled, and dims the drawing when
 * disabled. A mouse press followed by a release, without leaving the control in between, sets it
 * selected, redraws it and calls every registered selection listener. Clicking only ever sets the
 * selection to true; clearing it happens through setSelection(false), which redraws but notifies
 * no one.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class TransRadio extends TransLabel implements
		ITransBackgroundContributorAware
{

	/**
	 * A HashSet, so adding the same listener twice keeps one entry and listeners are called in no
	 * fixed order.
	 */
	protected Set<SelectionListener> listeners = new HashSet<SelectionListener>();
	protected boolean selected = false;
	protected Image selectedFocus;
	protected Image selectedInactive;
	protected Image unselectedFocus;
	protected Image unselectedInactive;

	private final class ModeMouseListener extends MouseAdapter implements
			MouseListener, MouseTrackListener
	{

		/**
		 * Set on press and cleared when the pointer leaves, so a release after dragging out of the
		 * control selects nothing.
		 */
		private boolean clicked;

		public void mouseDown(MouseEvent e)
		{
			clicked = true;
		}

		public void mouseUp(MouseEvent e)
		{

			if (clicked)
			{
				selected = true;
				redraw();
				fireButtonSelection();
			}
		}

		/**
		 * Listeners are called synchronously with this radio as both widget and data, and are
		 * called again even if the radio was already selected.
		 */
		private void fireButtonSelection()
		{
			Event event = new Event();
			event.item = TransRadio.this;
			event.display = getDisplay();
			event.widget = TransRadio.this;
			SelectionEvent selectionEvent = new SelectionEvent(event);
			selectionEvent.data = TransRadio.this;
			selectionEvent.widget = TransRadio.this;
			for (SelectionListener listener : listeners)
			{
				listener.widgetSelected(selectionEvent);
			}
		}

		public void mouseEnter(MouseEvent e)
		{
		}

		public void mouseExit(MouseEvent e)
		{
			clicked = false;
		}

		public void mouseHover(MouseEvent e)
		{
		}

	}

	public TransRadio(String text, ITransBrandingProvider brandingProvider,
			Composite parent, boolean buttonOnTop)
	{
		this(text, brandingProvider, parent, 16, buttonOnTop);
	}

	public TransRadio(String text, ITransBrandingProvider brandingProvider,
			Composite parent)
	{
		this(text, brandingProvider, parent, 16, true);
	}

	protected TransRadio(String text, ITransBrandingProvider brandingProvider,
			Composite parent, int radioX, boolean buttonOnTop)
	{
		super(text, brandingProvider, parent, buttonOnTop);
		ModeMouseListener handler = new ModeMouseListener();
		addMouseListener(handler);
		addMouseTrackListener(handler);

		// The four images are fetched once here, with the first argument giving the selected state
		// and the second the focus state, so later changes in the provider are not picked up.
		selectedFocus = brandingProvider.getRadioButtonImage(true, true);
		selectedInactive = brandingProvider.getRadioButtonImage(true, false);
		unselectedFocus = brandingProvider.getRadioButtonImage(false, true);
		unselectedInactive = brandingProvider.getRadioButtonImage(false, false);
		applyAccessControl(parent);
	}

	protected void doOnPaint(PaintEvent event, Rectangle availableSpace)
	{
		// Keeps a 17-pixel column on the left for the image; the image itself is centred
		// vertically at x 0, e.g. an area 20 high with a 14-high image puts it at y 3.
		availableSpace.x += 17;
		availableSpace.width -= 17;

		Image selectable;
		if (selected)
		{
			// The focus variant is used only when the control both has focus and is enabled.
			selectable = isFocusControl() && isEnabled() ? selectedFocus
					: selectedInactive;
		}
		else
		{
			selectable = isFocusControl() && isEnabled() ? unselectedFocus
					: unselectedInactive;
		}
		// Full opacity when enabled, 100 of 255 when disabled.
		event.gc.setAlpha(isEnabled()? 255 : 100);
		event.gc.drawImage(selectable, 0, (availableSpace.height - selectable
				.getBounds().height) / 2);

		renderText(event, availableSpace);
	}

	public Point computeSize(int wHint, int hHint)
	{
		// Example: a label measuring 50 by 10 becomes 67 by 14, adding the image column and
		// holding a minimum height of 14.
		Point ref = super.computeSize(wHint, hHint);
		ref.x += 17;
		ref.y = Math.max(14, ref.y);
		return ref;
	}

	public void setSelection(boolean selected)
	{
		// No selection listeners are called here.
		this.selected = selected;
		redraw();
	}

	public boolean getSelection()
	{
		return selected;
	}

	public void addSelectionListener(SelectionListener listener)
	{
		listeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener)
	{
		listeners.remove(listener);
	}

}
