package com.privavik.pulse.server.delivery.api.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Bundle activator of the server API; gives the API classes the services the server registers.
 */
public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.privavik.pulse.server.delivery.api"; //$NON-NLS-1$

	private static BundleContext context;

	public void start(BundleContext context) throws Exception {
		Activator.context = context;
	}

	public void stop(BundleContext context) throws Exception {
		Activator.context = null;
	}

	/**
	 * Returns the service registered under the name of the given class, or null when the bundle
	 * is not active or no such service is registered.
	 */
	public static <T> T getService(Class<T> clazz) {
		BundleContext ctx = context;
		if (ctx == null)
			return null;
		ServiceReference<T> reference = ctx.getServiceReference(clazz);
		if (reference == null)
			return null;
		return ctx.getService(reference);
	}
}
