package com.privavik.pulse2.tools.brandinstalls;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the branded installers' bundle, which carries their resources (resources/).
 */
public class BrandInstallsActivator extends Plugin {

	private static BrandInstallsActivator plugin;

	public static BrandInstallsActivator getDefault() {
		return plugin;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
}
