package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A push button painted as a rounded face with its text or
 * image over the branding background. A click (press and release over it), or Space while it has
 * the focus, reports to the selection listeners while it is enabled; disabled, its text is gray.
 * The face takes the color set with setBackground, else a light gray; it lightens under the
 * pointer and darkens while pressed.
 * A default button has a stronger border; the focused one a dotted ring inside it.
 */
public class TransButton extends TransLabel {

	private static final int PADDING_X = 12;

	private static final int PADDING_Y = 5;

	private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	private final Color face;

	private final Color border;

	private final Color disabledText;

	private Color faceOverride;

	private int type = SWT.PUSH;

	private int id = -1;

	private boolean defaultButton;

	private boolean hover;

	private boolean pressed;

	public TransButton(String id, ITransBrandingProvider branding, Composite parent) {
		super(id, branding, parent);
		face = new Color(parent.getDisplay(), 235, 235, 235);
		border = new Color(parent.getDisplay(), 90, 90, 90);
		disabledText = new Color(parent.getDisplay(), 150, 150, 150);
		setAlignment(SWT.CENTER);
		setVerticalAlignment(SWT.CENTER);
		ButtonMouseListener mouse = new ButtonMouseListener();
		addMouseListener(mouse);
		addMouseTrackListener(mouse);
		addListener(SWT.KeyDown, e -> {
			if (e.character == ' ' && isEnabled())
				click();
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

	private final class ButtonMouseListener implements MouseListener, MouseTrackListener {

		public void mouseDown(MouseEvent e) {
			if (e.button != 1 || !isEnabled())
				return;
			pressed = true;
			redraw();
		}

		public void mouseUp(MouseEvent e) {
			if (!pressed)
				return;
			pressed = false;
			redraw();
			Point size = getSize();
			// Released away from the button, the press is dropped.
			if (e.x >= 0 && e.y >= 0 && e.x < size.x && e.y < size.y && isEnabled())
				click();
		}

		public void mouseDoubleClick(MouseEvent e) {
		}

		public void mouseEnter(MouseEvent e) {
			hover = true;
			redraw();
		}

		public void mouseExit(MouseEvent e) {
			hover = false;
			pressed = false;
			redraw();
		}

		public void mouseHover(MouseEvent e) {
		}
	}

	protected void click() {
		redraw();
		Event event = new Event();
		event.display = getDisplay();
		event.widget = this;
		event.item = this;
		SelectionEvent selectionEvent = new SelectionEvent(event);
		for (SelectionListener listener : new ArrayList<SelectionListener>(listeners)) {
			if (isDisposed())
				return;
			listener.widgetSelected(selectionEvent);
		}
	}

	protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
		GC gc = e.gc;
		if (useAdvanced) {
			try {
				gc.setAdvanced(true);
			} catch (Exception ex) {
				useAdvanced = false;
			}
		}
		gc.setAntialias(SWT.ON);
		Color faceColor = faceOverride != null ? faceOverride : face;
		gc.setAlpha(isEnabled() ? 255 : 140);
		gc.setBackground(faceColor);
		gc.fillRoundRectangle(0, 0, clientArea.width - 1, clientArea.height - 1, 6, 6);
		// Pointer and press shade the face: white over it to lighten, black to darken.
		if (isEnabled() && pressed) {
			gc.setAlpha(40);
			gc.setBackground(black);
			gc.fillRoundRectangle(0, 0, clientArea.width - 1, clientArea.height - 1, 6, 6);
		} else if (isEnabled() && hover) {
			gc.setAlpha(90);
			gc.setBackground(white);
			gc.fillRoundRectangle(0, 0, clientArea.width - 1, clientArea.height - 1, 6, 6);
		}
		gc.setAlpha(isEnabled() ? (defaultButton ? 220 : 150) : 70);
		gc.setForeground(border);
		gc.setLineWidth(defaultButton ? 2 : 1);
		gc.drawRoundRectangle(defaultButton ? 1 : 0, defaultButton ? 1 : 0,
				clientArea.width - (defaultButton ? 3 : 1), clientArea.height - (defaultButton ? 3 : 1), 6, 6);
		gc.setLineWidth(1);
		if (isFocusControl() && clientArea.width > 8 && clientArea.height > 8) {
			gc.setAlpha(120);
			gc.setLineStyle(SWT.LINE_DOT);
			gc.drawRoundRectangle(3, 3, clientArea.width - 7, clientArea.height - 7, 4, 4);
			gc.setLineStyle(SWT.LINE_SOLID);
		}
		gc.setAlpha(isEnabled() ? 255 : 100);
		if (image != null) {
			Rectangle bounds = image.getBounds();
			gc.drawImage(image, (clientArea.width - bounds.width) / 2, (clientArea.height - bounds.height) / 2);
		} else {
			// Pressed, the text moves down and right by a pixel.
			int shift = pressed ? 1 : 0;
			renderText(e, new Rectangle(clientArea.x + PADDING_X + shift, clientArea.y + shift,
					Math.max(0, clientArea.width - 2 * PADDING_X), clientArea.height));
		}
	}

	public Point computeSize(int wHint, int hHint) {
		Point size = super.computeSize(wHint > 0 ? Math.max(1, wHint - 2 * PADDING_X) : wHint,
				hHint > 0 ? Math.max(1, hHint - 2 * PADDING_Y) : hHint);
		size.x += 2 * PADDING_X;
		size.y += 2 * PADDING_Y;
		if (wHint > 0)
			size.x = Math.max(size.x, wHint);
		if (hHint > 0)
			size.y = Math.max(size.y, hHint);
		return size;
	}

	/**
	 * The color of the button's face.
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		faceOverride = color;
		redraw();
	}

	/**
	 * Gray while disabled, whatever foreground the button was given.
	 */
	public Color getForeground() {
		return isEnabled() ? super.getForeground() : disabledText;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setDefaultButton(boolean defaultButton) {
		this.defaultButton = defaultButton;
		redraw();
	}

	public boolean isDefaultButton() {
		return defaultButton;
	}

	public void setEnabled(boolean enabled) {
		if (!enabled) {
			hover = false;
			pressed = false;
		}
		super.setEnabled(enabled);
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		listeners.remove(listener);
	}

	public void dispose() {
		super.dispose();
		face.dispose();
		border.dispose();
		disabledText.dispose();
	}
}
