package com.privavik.pulse2.common.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Bundle activator that keeps the bundle context in a static field, so the common utilities can
 * look up OSGi services while the bundle is active.
 */
public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.privavik.pulse2.common"; //$NON-NLS-1$

	private static BundleContext context;

	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}

	/**
	 * Returns the registered service of the given type, or null when none is registered.
	 * 
	 * @throws IllegalStateException when the bundle is not active (e.g. outside OSGi)
	 */
	public static <T> T getService(Class<T> clazz) {
		BundleContext bundleContext = context;
		if (bundleContext == null)
			throw new IllegalStateException(PLUGIN_ID + " is not active"); //$NON-NLS-1$
		ServiceReference<T> reference = bundleContext.getServiceReference(clazz);
		return reference == null ? null : bundleContext.getService(reference);
	}
}
