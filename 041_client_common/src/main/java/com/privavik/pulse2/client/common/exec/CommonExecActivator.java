package com.privavik.pulse2.client.common.exec;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the client common bundle, which also carries the programs the client runs
 * apart from itself (under resources/).
 */
public class CommonExecActivator extends Plugin {

	public static final String PLUGIN_ID = "com.privavik.pulse2.client.common";

	private static CommonExecActivator plugin;

	/**
	 * An error status of this bundle that carries the exception and its message (its class name
	 * when it has none).
	 */
	public static IStatus createErrorStatus(Throwable exception) {
		String message = exception.getMessage();
		return new Status(IStatus.ERROR, PLUGIN_ID, message == null || message.length() == 0
				? exception.getClass().getName() : message, exception);
	}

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
