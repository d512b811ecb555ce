/*
 * Holds the versions known for one catalog node together with its sdc id and type, which
 * MarketplaceIndexer writes as the nodeversion, sdcid and nodetype fields. Identity rests only on
 * node id and sdc id, so a set holds one entry per pair whatever its type or versions.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.search;

import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNodeType;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

/**
 * This class is used to keep document versions available for node.
 */
public class SecureCatalogNodeVersions {
	private final String nodeId;
	private final String sdcId;
	/**
	 * Mutable and returned as is by getVersions; addVersion appends without checking for
	 * duplicates.
	 */
	private List<Version> versions;
	private final SecureCatalogNodeType type;
	
	public SecureCatalogNodeVersions(String nodeId, String sdcId, SecureCatalogNodeType type) {
		this.nodeId = nodeId;
		this.sdcId = sdcId;
		this.type = type;
		versions = new ArrayList<Version>();
	}

	public List<Version> getVersions() {
		return versions;
	}

	public void addVersion(Version version) {
		versions.add(version);
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getSdcId() {
		return sdcId;
	}	
	
	public SecureCatalogNodeType getType() {
		return type;
	}

	/**
	 * Built from nodeId and sdcId only, matching equals; either may be null and then hashes as
	 * zero.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((nodeId == null) ? 0 : nodeId.hashCode());
		result = prime * result
				+ ((sdcId == null) ? 0 : sdcId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SecureCatalogNodeVersions other = (SecureCatalogNodeVersions) obj;
		if (nodeId == null) {
			if (other.nodeId != null)
				return false;
		} else if (!nodeId.equals(other.nodeId))
			return false;
		if (sdcId == null) {
			if (other.sdcId != null)
				return false;
		} else if (!sdcId.equals(other.sdcId))
			return false;
		return true;
	}
}
