package com.privavik.pulse.installer.module.ui.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * The bundle of the installer's modules and pages (com.privavik.pulse.installer.module.ui).
 */
public class Activator extends Plugin {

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
