/*
 * Keeps the OSGi bundle context and the running plugin instance in static fields, which start sets
 * and stop clears.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git3.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {
	public static final String PLUGIN_ID = "com.privavik.pulse.tools.delivery.examples.mechanic.git";  

	private static BundleContext context;
	private static Activator instance;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		Activator.context = context;
		instance = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
		instance = null;
	}
	
	/**
	 * Returns null before start and after stop, so callers such as the scanner's error logging
	 * depend on the bundle being active.
	 */
	public static Activator getDefault() {
		return instance;
	}
}
