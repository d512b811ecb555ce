package com.privavik.pulse.client.common.widgets.ui;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Images made from streams for the widgets.
 */
public class ImageServices {

	private ImageServices() {
	}

	/**
	 * A new image of the given size drawn from the image the stream holds, smoothed where the
	 * platform allows. The caller owns it. A stream that holds no image is an IOException.
	 */
	public static Image createScaled(InputStream in, int width, int height) throws IOException {
		ImageData data;
		try {
			data = new ImageData(in);
		} catch (SWTException e) {
			throw new IOException("Not an image: " + e.getMessage(), e);
		}
		Display display = Display.getDefault();
		if (data.width == width && data.height == height)
			return new Image(display, data);
		Image source = new Image(display, data);
		try {
			Image scaled = new Image(display, data.scaledTo(width, height));
			GC gc = new GC(scaled);
			try {
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(source, 0, 0, data.width, data.height, 0, 0, width, height);
			} finally {
				gc.dispose();
			}
			return scaled;
		} finally {
			source.dispose();
		}
	}
}
