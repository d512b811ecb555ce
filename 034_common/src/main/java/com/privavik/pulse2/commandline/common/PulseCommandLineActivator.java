package com.privavik.pulse2.commandline.common;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the command-line bundle; it remembers who the run signed in as.
 */
public class PulseCommandLineActivator extends Plugin {

	public static final String PLUGIN_ID = "com.privavik.pulse2.commandline.common";

	private static PulseCommandLineActivator plugin;

	private String loggedInUsername;

	public static PulseCommandLineActivator getDefault() {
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

	/** The user the run signed in as; null for the setup user, who signs in unencoded. */
	public void setLoggedInUsername(String loggedInUsername) {
		this.loggedInUsername = loggedInUsername;
	}
}
