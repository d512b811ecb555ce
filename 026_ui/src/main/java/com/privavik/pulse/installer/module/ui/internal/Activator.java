package com.privavik.pulse.installer.module.ui.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * The bundle of the installer's modules and pages (com.privavik.pulse.installer.module.ui). Holds
 * the started instance in a static field, null before start and after stop.
 */
public class Activator extends Plugin {
	public static final String PLUGIN_ID = "com.privavik.pulse.installer.module.ui";

	private static Activator instance;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return instance;
	}

	/**
	 * Parses an OSGi LDAP filter, such as one of a capability's platform filters; a malformed one
	 * throws IllegalArgumentException.
	 */
	public static Filter createFilter(String filter) {
		try {
			return FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(filter, e);
		}
	}
}
