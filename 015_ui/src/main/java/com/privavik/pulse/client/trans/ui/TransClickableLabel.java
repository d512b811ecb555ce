package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A label that reports a click (press and release over it, while enabled) or Space/Return while it
 * has the focus to its selection listeners.
 */
public class TransClickableLabel extends TransLabel {

	private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	private boolean pressed;

	public TransClickableLabel(String id, ITransBrandingProvider branding, Composite parent) {
		super(id, branding, parent);
		addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				pressed = e.button == 1;
			}

			public void mouseUp(MouseEvent e) {
				// Released outside the label, the press is dropped.
				boolean inside = e.x >= 0 && e.y >= 0 && e.x < getSize().x && e.y < getSize().y;
				if (pressed && inside && isEnabled()) {
					pressed = false;
					fireSelection();
				}
				pressed = false;
			}
		});
		addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseExit(MouseEvent e) {
				pressed = false;
			}
		});
		addListener(SWT.KeyDown, e -> {
			if ((e.character == ' ' || e.character == SWT.CR) && isEnabled())
				fireSelection();
		});
		applyAccessControl(parent);
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		listeners.remove(listener);
	}

	protected void fireSelection() {
		Event event = new Event();
		event.display = getDisplay();
		event.widget = this;
		event.item = this;
		SelectionEvent selectionEvent = new SelectionEvent(event);
		// A copy, so a listener may remove itself.
		for (SelectionListener listener : new ArrayList<SelectionListener>(listeners)) {
			listener.widgetSelected(selectionEvent);
		}
	}
}
