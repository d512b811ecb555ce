/*
 * Custom-painted on/off switch for SWT: a mouse press or the space key flips the selected flag,
 * repaints, and notifies registered SelectionListeners. doOnPaint draws a rounded track (blue when
 * selected and enabled), then a knob toggleSize pixels wide at the left or right edge, then the on
 * or off label centred in the remaining width. The six colours are created per instance in the
 * constructor and released by the dispose listener. computeSize measures both labels, so the
 * preferred width stays the same in either state.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class TransToggle extends TransPaintedCanvas {
	/**
	 * Static, so it is shared by every toggle: once setAdvanced throws on any GC, no instance
	 * tries advanced graphics again.
	 */
	private static boolean useAdvanced = true;

	private Color black;

	private Color white;

	private Color blue;

	private Color lightGray;

	private Color darkGray;

	private Color gray;

	/**
	 * Padding in pixels that computeSize adds around the label text.
	 */
	private int margin = 6;

	private String enabledText = "On";

	private String disabledText = "Off";

	private boolean selected = false;

	/**
	 * Knob width in pixels; computeSize also reserves this much beside the label.
	 */
	private int toggleSize = 40;

	private List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	private String text;

	public TransToggle(String label, ITransBrandingProvider provider,
			Composite parent) {
		super(label, provider, parent, SWT.DOUBLE_BUFFERED);

		black = new Color(parent.getDisplay(), 0, 0, 0);
		darkGray = new Color(parent.getDisplay(), 90, 90, 90);
		gray = new Color(parent.getDisplay(), 140, 140, 140);
		white = new Color(parent.getDisplay(), 255, 255, 255);
		lightGray = new Color(parent.getDisplay(), 235, 235, 235);
		blue = new Color(parent.getDisplay(), 120, 120, 255);

		addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent event) {
				
			}

			@Override
			public void mouseDown(MouseEvent event) {
				// The state flips on press, not on release.
				selected = !selected;
				redraw();
				// A plain Event is built with display and widget set, because SelectionEvent is
				// constructed from an Event rather than from the MouseEvent.
				Event e = new Event();
				e.display = getDisplay();
				e.widget = TransToggle.this;
				fireSelectionListener(e);
			}

			@Override
			public void mouseDoubleClick(MouseEvent event) {
				
			}
		});

		addListener(SWT.KeyDown, new KeyListener());

		// The colours are created per instance. The dispose event also fires for a child of a
		// disposed parent, whose dispose() is not called, so each widget releases its own here.
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				black.dispose();
				darkGray.dispose();
				gray.dispose();
				white.dispose();
				lightGray.dispose();
				blue.dispose();
			}
		});

		applyAccessControl(parent);
	}

	public void setEnabledText(String enabledText) {
		this.enabledText = enabledText;
	}

	public String getEnabledText() {
		return enabledText;
	}

	public void setDisabledText(String disabledText) {
		this.disabledText = disabledText;
	}

	public String getDisabledText() {
		return disabledText;
	}

	public boolean getSelection() {
		return selected;
	}

	/**
	 * Redraws but fires no listeners, unlike mouse or keyboard input.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		redraw();
	}

	public void setToggleSize(int toggleSize) {
		this.toggleSize = toggleSize;
	}

	public int getToggleSize() {
		return toggleSize;
	}

	public class KeyListener implements Listener {
		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.KeyDown:
				// Only the space key toggles; the key event itself is handed on to the listeners.
				if (event.keyCode == ' ') {
					selected = !selected;
					redraw();
					fireSelectionListener(event);
				}
			}
		};
	}

	@Override
	protected void doOnPaint(PaintEvent e, Rectangle bounds) {
		if (isDisposed())
			return;

		if (useAdvanced) {
			try {
				e.gc.setAdvanced(true);
			} catch (Exception ex) {
				useAdvanced = false;
			}
		}

		if (selected && isEnabled()) {
			e.gc.setAlpha(255);
			e.gc.setBackground(blue);
			e.gc.setForeground(darkGray);
		} else {
			e.gc.setAlpha(255);
			e.gc.setBackground(white);
			e.gc.setForeground(isEnabled() ? darkGray : gray);
		}
		fillRoundRectangle(e, bounds);

		e.gc.setAlpha(255);
		e.gc.setBackground(isEnabled() ? lightGray : white);
		e.gc.setForeground(isEnabled() ? darkGray : gray);
		// When selected, the knob sits at the right edge: with width 100 and toggleSize 40 it
		// starts at bounds.x + 60; otherwise it starts at bounds.x.
		fillRoundRectangle(e, new Rectangle(bounds.x + (selected ? (bounds.width - toggleSize) : 0), bounds.y, toggleSize,
				bounds.height));

		e.gc.setFont(getFont());
		// The label is centred in the width not covered by the knob, on the side opposite it. With
		// width 100, toggleSize 40 and a 20-pixel label: selected gives x + 1 + (60 - 20) / 2 = x
		// + 21, unselected gives x + 39 + 20 = x + 59.
		int xOffset = selected ? 1 : toggleSize - 1;
		int width = bounds.width - toggleSize;
		String string = selected ? enabledText : disabledText;
		Point textExtent = e.gc.textExtent(string);
		if (selected && isEnabled()) {
			// A black copy drawn one pixel up and left at alpha 120 gives a shadow under the white
			// label drawn next.
			e.gc.setAlpha(120);
			e.gc.setForeground(black);
			e.gc.drawString(string,
					xOffset + bounds.x + (width - textExtent.x) / 2 - 1,
					bounds.y + (bounds.height - textExtent.y) / 2 - 1, true);
			e.gc.setAlpha(255);
			e.gc.setForeground(white);
		} else {
			e.gc.setForeground(isEnabled() ? black : darkGray);
		}
		e.gc.drawString(string, xOffset + bounds.x + (width - textExtent.x)
				/ 2, bounds.y + (bounds.height - textExtent.y) / 2, true);
	}

	/**
	 * After the fill, five inset outlines fade from alpha 40 to 5 for an inner shading, then an
	 * outer border is drawn at alpha 180. Alpha is left at 180, so callers set it again before the
	 * next fill.
	 */
	protected void fillRoundRectangle(PaintEvent e, Rectangle bounds) {
		e.gc.fillRoundRectangle(bounds.x + 0, bounds.y + 0, bounds.width,
				bounds.height, 10, 10);
		e.gc.setAlpha(40);
		e.gc.drawRoundRectangle(bounds.x + 1, bounds.y + 1, bounds.width - 3,
				bounds.height - 3, 10, 10);
		e.gc.setAlpha(30);
		e.gc.drawRoundRectangle(bounds.x + 2, bounds.y + 2, bounds.width - 5,
				bounds.height - 5, 9, 9);
		e.gc.setAlpha(20);
		e.gc.drawRoundRectangle(bounds.x + 3, bounds.y + 3, bounds.width - 7,
				bounds.height - 7, 9, 9);
		e.gc.setAlpha(10);
		e.gc.drawRoundRectangle(bounds.x + 4, bounds.y + 4, bounds.width - 9,
				bounds.height - 9, 8, 8);
		e.gc.setAlpha(5);
		e.gc.drawRoundRectangle(bounds.x + 5, bounds.y + 5, bounds.width - 11,
				bounds.height - 11, 8, 8);
		e.gc.setAlpha(180);
		e.gc.drawRoundRectangle(bounds.x + 0, bounds.y + 0, bounds.width - 1,
				bounds.height - 1, 10, 10);
	}

	/**
	 * The changed flag is ignored; the size is always measured again.
	 */
	public Point computeSize(int hint, int hint2, boolean changed) {
		return computeSize(hint, hint2);
	}

	/**
	 * Example: both labels 20 by 15 pixels, margin 6, toggleSize 40 gives width max(32, 46) + 40 =
	 * 86 and height 15 + 12 = 27.
	 */
	public Point computeSize(int hint, int hint2) {
		GC gc = new GC(this);
		gc.setFont(getFont());
		gc.setAlpha(selected ? 255 : 160);
		gc.setForeground(black);
		Point enabled = gc.textExtent(enabledText);
		Point disabled = gc.textExtent(disabledText);
		// This GC is created here, so it is disposed here once both extents are measured.
		gc.dispose();
		int width = Math.max(enabled.x, disabled.x);
		int height = Math.max(enabled.y, disabled.y);
		return new Point(
				Math.max(width + (margin * 2), toggleSize + margin)
						+ toggleSize, height + (margin * 2));
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public int getMargin() {
		return margin;
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each listener receives its own SelectionEvent built from the same Event.
	 */
	protected void fireSelectionListener(Event event) {
		for (SelectionListener listener : listeners) {
			listener.widgetSelected(new SelectionEvent(event));
		}
	}

	/**
	 * Stored only; painting uses enabledText and disabledText, not this value.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}
}
