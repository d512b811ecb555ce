// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.ui;

import com.intellij.notification.Notification;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

/**
 * The balloon of a notification. It stays until the user closes it (hide), or until its fade-out
 * timer, when one of a positive delay is started.
 */
public class BalloonImpl implements Balloon {

	private final Notification notification;
	private final List<JBPopupListener> listeners = new CopyOnWriteArrayList<JBPopupListener>();
	private boolean hideOnClickOutside = true;
	private boolean disposed;
	private Timer fadeout;

	public BalloonImpl(Notification notification) {
		this.notification = notification;
	}

	public Notification getNotification() {
		return notification;
	}

	@Override
	public void addListener(JBPopupListener listener) {
		listeners.add(listener);
	}

	/**
	 * Shown by the frame's balloon layout.
	 */
	void show() {
		for (JBPopupListener listener : listeners) {
			listener.beforeShown(new LightweightWindowEvent(this));
		}
	}

	public synchronized void startFadeoutTimer(int fadeoutDelay) {
		if (fadeout != null) {
			fadeout.stop();
			fadeout = null;
		}
		if (fadeoutDelay > 0 && !disposed) {
			fadeout = new Timer(fadeoutDelay, event -> hide());
			fadeout.setRepeats(false);
			fadeout.start();
		}
	}

	public void setHideOnClickOutside(boolean hideOnClickOutside) {
		this.hideOnClickOutside = hideOnClickOutside;
	}

	public boolean isHideOnClickOutside() {
		return hideOnClickOutside;
	}

	@Override
	public void hide() {
		synchronized (this) {
			if (disposed) {
				return;
			}
			disposed = true;
			if (fadeout != null) {
				fadeout.stop();
			}
		}
		for (JBPopupListener listener : listeners) {
			listener.onClosed(new LightweightWindowEvent(this));
		}
	}

	@Override
	public void dispose() {
		hide();
	}

	@Override
	public synchronized boolean isDisposed() {
		return disposed;
	}
}
