package com.privavik.pulse2.client.common.exec;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the client common bundle, which also carries the programs the client runs
 * apart from itself (under resources/).
 */
public class CommonExecActivator extends Plugin {

	private static CommonExecActivator plugin;

	public static CommonExecActivator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
}
