package com.privavik.pulse2.client.common.provisioning.internal;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * The provisioning layer's access to the OSGi framework.
 */
public class Activator {

	private Activator() {
	}

	/**
	 * An OSGi filter of the LDAP text; text that is no filter is an IllegalArgumentException.
	 */
	public static Filter createFilter(String filter) {
		try {
			return FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
