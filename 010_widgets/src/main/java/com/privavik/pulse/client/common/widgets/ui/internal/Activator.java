package com.privavik.pulse.client.common.widgets.ui.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The widgets bundle: its id, the services the widgets look up and the images of their actions,
 * made once per descriptor and kept while the bundle runs.
 */
public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.privavik.pulse.client.common.widgets";

	private static final Map<ImageDescriptor, Image> images = new HashMap<ImageDescriptor, Image>();

	public void start(BundleContext context) {
	}

	public void stop(BundleContext context) {
		synchronized (images) {
			for (Image image : images.values()) {
				if (image != null && !image.isDisposed())
					image.dispose();
			}
			images.clear();
		}
	}

	/**
	 * The image of the descriptor, or null for a null descriptor. Must run on the UI thread.
	 */
	public static Image getImage(ImageDescriptor descriptor) {
		if (descriptor == null)
			return null;
		synchronized (images) {
			Image image = images.get(descriptor);
			if (image == null || image.isDisposed()) {
				image = descriptor.createImage();
				images.put(descriptor, image);
			}
			return image;
		}
	}

	/**
	 * The service registered under the type, or null when none is (or no framework runs).
	 */
	public static <T> T getService(Class<T> type) {
		Bundle bundle = FrameworkUtil.getBundle(Activator.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null)
			return null;
		ServiceReference<T> reference = context.getServiceReference(type);
		return reference == null ? null : context.getService(reference);
	}
}
