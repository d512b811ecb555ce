package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows that work runs in the background: while working, a row of dots whose highlight moves
 * along every few hundred milliseconds; otherwise the image it was given (a result), or nothing.
 */
public class TransWorkIndicator extends TransPaintedCanvas {

	private static final int INTERVAL = 250;

	private final int width;

	private final int height;

	private final int dots;

	private final Color dotColor;

	private boolean working;

	private int phase;

	private Image image;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (isDisposed() || !working)
				return;
			phase = (phase + 1) % dots;
			redraw();
			getDisplay().timerExec(INTERVAL, this);
		}
	};

	public TransWorkIndicator(ITransBrandingProvider branding, Composite parent, int width,
			int height, int dots, boolean flatTheme) {
		super("workindicator", branding, parent, SWT.NO_FOCUS, flatTheme);
		this.width = width;
		this.height = height;
		this.dots = Math.max(1, dots);
		this.dotColor = new Color(parent.getDisplay(), 90, 90, 90);
	}

	/**
	 * Starts or stops the moving dots. Must run on the UI thread.
	 */
	public void setWorking(boolean working) {
		if (this.working == working)
			return;
		this.working = working;
		phase = 0;
		if (working)
			getDisplay().timerExec(INTERVAL, tick);
		else
			getDisplay().timerExec(-1, tick);
		redraw();
	}

	/**
	 * The image shown while not working; null shows nothing. It stays the caller's.
	 */
	public void setImage(Image image) {
		this.image = image;
		redraw();
	}

	protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
		GC gc = e.gc;
		if (working) {
			gc.setAntialias(SWT.ON);
			gc.setBackground(dotColor);
			int diameter = Math.max(2, Math.min(clientArea.height, clientArea.width / dots) / 2);
			int step = clientArea.width / dots;
			for (int i = 0; i < dots; i++) {
				gc.setAlpha(i == phase ? 255 : 80);
				gc.fillOval(clientArea.x + i * step + (step - diameter) / 2,
						clientArea.y + (clientArea.height - diameter) / 2, diameter, diameter);
			}
			gc.setAlpha(255);
		} else if (image != null && !image.isDisposed()) {
			Rectangle bounds = image.getBounds();
			gc.drawImage(image, clientArea.x + (clientArea.width - bounds.width) / 2,
					clientArea.y + (clientArea.height - bounds.height) / 2);
		}
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(wHint > 0 ? wHint : width, hHint > 0 ? hHint : height);
	}

	public void dispose() {
		if (!isDisposed())
			getDisplay().timerExec(-1, tick);
		super.dispose();
		dotColor.dispose();
	}
}
