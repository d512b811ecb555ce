package com.privavik.pulse.server.delivery.license;

import com.privavik.pulse.common.delivery.model.license.License;

import java.util.Comparator;

/**
 * Orders licenses from the latest expiration to the earliest.
 */
public class DescendingLicenseExpirationComparator implements Comparator<License> {

	@Override
	public int compare(License l1, License l2) {
		return Long.compare(l2.getExpiresOn(), l1.getExpiresOn());
	}
}
