/*
 * Immutable key that identifies one entry of the marketplace byte-array cache by five strings:
 * version, package GUID, marketplace id, path parameter and action class. Equality and hashing
 * cover all five fields, so two descriptors built from the same values find the same entry in a
 * hash-based map such as the cache map.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

public class MarketplaceCacheDescriptor {

	private final String version;
	private final String packageGuid;
	private final String marketplaceId;
	private final String actionClass;
	private final String pathParameter;

	/**
	 * Takes pathParameter before actionClass, which differs from the field order, so callers must
	 * pass the last two arguments in exactly this order.
	 */
	public MarketplaceCacheDescriptor(String version, String packageGuid,
			String marketplaceId, String pathParameter, String actionClass) {
		super();
		this.version = version;
		this.packageGuid = packageGuid;
		this.marketplaceId = marketplaceId;
		this.pathParameter = pathParameter;
		this.actionClass = actionClass;
	}

	public String getVersion() {
		return version;
	}

	public String getPackageGuid() {
		return packageGuid;
	}

	public String getMarketplaceId() {
		return marketplaceId;
	}

	public String getActionClass() {
		return actionClass;
	}

	public String getPathParameter() {
		return pathParameter;
	}

	/**
	 * Uses the common 31-multiplier scheme over the same five fields that equals compares; a null
	 * field contributes 0, so descriptors that are equal always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((actionClass == null) ? 0 : actionClass.hashCode());
		result = prime * result
				+ ((marketplaceId == null) ? 0 : marketplaceId.hashCode());
		result = prime * result
				+ ((packageGuid == null) ? 0 : packageGuid.hashCode());
		result = prime * result
				+ ((pathParameter == null) ? 0 : pathParameter.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	/**
	 * A null field equals only a null field, and subclasses never equal this class because the
	 * exact runtime classes are compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MarketplaceCacheDescriptor other = (MarketplaceCacheDescriptor) obj;
		if (actionClass == null) {
			if (other.actionClass != null)
				return false;
		} else if (!actionClass.equals(other.actionClass))
			return false;
		if (marketplaceId == null) {
			if (other.marketplaceId != null)
				return false;
		} else if (!marketplaceId.equals(other.marketplaceId))
			return false;
		if (packageGuid == null) {
			if (other.packageGuid != null)
				return false;
		} else if (!packageGuid.equals(other.packageGuid))
			return false;
		if (pathParameter == null) {
			if (other.pathParameter != null)
				return false;
		} else if (!pathParameter.equals(other.pathParameter))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}
}
