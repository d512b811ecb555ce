package com.privavik.pulse.installer.common.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * The installer engine's bundle (com.privavik.pulse.installer.common). Holds the started instance
 * in a static field, null before start and after stop.
 */
public class Activator extends Plugin {
	public static final String PLUGIN_ID = "com.privavik.pulse.installer.common";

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
	 * Parses an OSGi LDAP filter, such as the filter attribute of a module or processor
	 * contribution; a malformed one throws IllegalArgumentException.
	 */
	public Filter createFilter(String filter) {
		try {
			return FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(filter, e);
		}
	}
}
