package com.privavik.pulse.installer.common.ui.internal;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The installer's user interface bundle, holding the image registry its images are cached in.
 */
public class Activator implements BundleActivator {

	private static Activator plugin;

	private ImageRegistry imageRegistry;

	public void start(BundleContext context) {
		plugin = this;
	}

	public void stop(BundleContext context) {
		plugin = null;
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Made on first use on the display the installer runs on; it disposes its images with that
	 * display.
	 */
	public synchronized ImageRegistry getImageRegistry() {
		if (imageRegistry == null)
			imageRegistry = new ImageRegistry(Display.getDefault());
		return imageRegistry;
	}
}
