/*
 * Static helpers that forward setting and creating an OSGi data Location to the Location itself,
 * plus a service filter string.
 */
package com.privavik.pulse.compatibility;

import java.io.IOException;
import java.net.URL;

import org.eclipse.osgi.service.datalocation.Location;

public class LocationCompatibility {
	/**
	 * LDAP-style OSGi filter that matches registered Location services whose type property is
	 * eclipse.home.location.
	 */
	public static final String ECLIPSE_HOME_FILTER = "(&(objectClass=" + Location.class.getName() + ")(type=eclipse.home.location))"; //$NON-NLS-1$ //$NON-NLS-2$

	public static boolean set(Location location, URL basicLocation, boolean noCreate, String newLocationMode) throws IllegalStateException, IOException {
		return location.set(basicLocation, noCreate, newLocationMode);
	}
	
    public static Location createLocation(Location location, Location parent, URL defaultValue, boolean isReadOnly) {
        return location.createLocation(parent, defaultValue, isReadOnly);
    }
}
