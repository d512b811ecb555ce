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
	 * An OSGi filter of the LDAP text.
	 */
	public static Filter createFilter(String filter) throws InvalidSyntaxException {
		return FrameworkUtil.createFilter(filter);
	}
}
