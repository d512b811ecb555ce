/*
 * A left-button press arms a click and takes the focus, and the release toggles only while still
 * armed and enabled; leaving the widget disarms it. toggle flips the state, redraws, then notifies
 * the listeners. Painting moves the text 17 px right of the image, and computeSize reserves the
 * same 17 px.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Label drawn with the branding's checkbox image to the left of its text, as TransRadio draws its
 * radio image. A click, or Space while it has the focus, flips the check and reports to the
 * selection listeners; setSelection does not.
 */
public class TransCheckbox extends TransLabel {

	/**
	 * toggle walks a copy of this list, so a listener may add or remove listeners while being
	 * notified.
	 */
	private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	/**
	 * Flipped by toggle and set without notification by setSelection.
	 */
	protected boolean selected = false;

	/**
	 * Set only by a button-1 press; cleared on every release and on exit, so a press that leaves
	 * the widget does not toggle even if released back over it.
	 */
	private boolean clicked;

	public TransCheckbox(String id, ITransBrandingProvider brandingProvider, Composite parent) {
		this(id, brandingProvider, parent, true);
	}

	public TransCheckbox(String id, ITransBrandingProvider brandingProvider, Composite parent,
			boolean isFlatThemeSelected) {
		super(id, brandingProvider, parent, isFlatThemeSelected);
		addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Any other button disarms. Taking the focus lets Space work afterwards and shows
				// the focus image.
				clicked = e.button == 1;
				setFocus();
			}

			public void mouseUp(MouseEvent e) {
				// Enabled is checked at release, so disabling the box between press and release
				// drops the click.
				if (clicked && isEnabled())
					toggle();
				clicked = false;
			}
		});
		addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseExit(MouseEvent e) {
				clicked = false;
			}
		});
		addListener(SWT.KeyDown, e -> {
			if (e.character == ' ' && isEnabled())
				toggle();
		});
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				redraw();
			}

			public void focusLost(FocusEvent e) {
				redraw();
			}
		});
		applyAccessControl(parent);
	}

	/**
	 * The state flips before the listeners run, so getSelection inside widgetSelected already
	 * returns the new value.
	 */
	private void toggle() {
		selected = !selected;
		redraw();
		Event event = new Event();
		event.display = getDisplay();
		event.widget = this;
		event.item = this;
		SelectionEvent selectionEvent = new SelectionEvent(event);
		for (SelectionListener listener : new ArrayList<SelectionListener>(listeners)) {
			listener.widgetSelected(selectionEvent);
		}
	}

	protected void doOnPaint(PaintEvent event, Rectangle availableSpace) {
		// The left 17 px hold the checkbox image, centred vertically.
		availableSpace.x += 17;
		availableSpace.width -= 17;
		// The focus image is asked for only while the box is also enabled.
		boolean focus = isFocusControl() && isEnabled();
		Image image = branding.getCheckboxImage(selected, focus);
		event.gc.setAlpha(isEnabled() ? 255 : 100);
		// A null or disposed image is skipped; the text is still drawn.
		if (image != null && !image.isDisposed()) {
			// Centred in the full height: a 20 px high area and a 13 px image give y = 3.
			event.gc.drawImage(image, 0, (availableSpace.height - image.getBounds().height) / 2);
		}
		renderText(event, availableSpace);
	}

	public Point computeSize(int wHint, int hHint) {
		// The hints go to the label unchanged and 17 px is added to the width; text measuring 40 x
		// 12 gives 57 x 14, the height raised to the 14 px minimum.
		Point size = super.computeSize(wHint, hHint);
		size.x += 17;
		size.y = Math.max(14, size.y);
		return size;
	}

	public void setSelection(boolean selected) {
		this.selected = selected;
		// No listeners run and no redraw is attempted once the widget is disposed.
		if (!isDisposed())
			redraw();
	}

	public boolean getSelection() {
		return selected;
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		listeners.remove(listener);
	}
}
