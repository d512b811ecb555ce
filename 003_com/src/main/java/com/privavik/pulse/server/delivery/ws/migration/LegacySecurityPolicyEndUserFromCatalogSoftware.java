/*
 * Models one catalog software entry, keyed by its kind, a pack or library ID and a software ID,
 * and orders and equates entries by those three keys in that order.
 */
package com.privavik.pulse.server.delivery.ws.migration;

import com.privavik.pulse.common.delivery.model.ModelObject;

public class LegacySecurityPolicyEndUserFromCatalogSoftware extends ModelObject
		implements Comparable<LegacySecurityPolicyEndUserFromCatalogSoftware> {

	public enum SoftwareType {
		PACK_EXPOSED_SOFTWARE, THIRD_PARTY_LIBRARY;
	}

	private SoftwareType type;
	private String packOrLibraryID;
	private String softwareID;

	public SoftwareType getType() {
		return type;
	}

	public void setType(SoftwareType type) {
		this.type = type;
	}

	public String getPackOrLibraryID() {
		return packOrLibraryID;
	}

	public void setPackOrLibraryID(String packOrLibraryID) {
		this.packOrLibraryID = packOrLibraryID;
	}

	public String getSoftwareID() {
		return softwareID;
	}

	public void setSoftwareID(String softwareID) {
		this.softwareID = softwareID;
	}

	@Override
	public int compareTo(LegacySecurityPolicyEndUserFromCatalogSoftware o) {
		if (this == o)
			return 0;

		// All three fields must be set before comparing. Kind compares first, in enum declaration
		// order, so any PACK_EXPOSED_SOFTWARE entry sorts before any THIRD_PARTY_LIBRARY entry
		// whatever its IDs.
		int result = type.compareTo(o.type);
		if (result != 0)
			return result;
		result = packOrLibraryID.compareTo(o.packOrLibraryID);
		if (result != 0)
			return result;
		result = softwareID.compareTo(o.softwareID);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LegacySecurityPolicyEndUserFromCatalogSoftware))
			return false;

		// Equality means that kind and both IDs all match.
		if (compareTo((LegacySecurityPolicyEndUserFromCatalogSoftware) obj) == 0)
			return true;

		return false;
	}

}
