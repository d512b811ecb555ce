/*
 * An OSGi bundle activator that keeps the bundle context and bundle in static fields for the rest
 * of the plugin. getContext and getBundle return null until start has run. stop clears the context
 * but keeps the bundle reference.
 */
package com.privavik.pulse.common.delivery.model.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	public static final String PLUGIN_ID = "com.privavik.pulse.common.delivery.model"; //$NON-NLS-1$

	private static BundleContext context;
	private static Bundle bundle;

	static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		// The bundle is read from the context that was just stored.
		Activator.bundle = context.getBundle();
	}

	public void stop(BundleContext bundleContext) throws Exception {
		// Only the context is cleared, so getBundle still returns the old bundle after stop.
		Activator.context = null;
	}

	public static Bundle getBundle() {
		return bundle;
	}

}
