/*
 * Marketplace node that carries the catalog object it was built from: a software pack version with
 * its exposed software, a third-party library version with its exposed installable unit, or, for a
 * placeholder with no result, only an id. It also holds an optional installable root and two
 * install counters that the search indexer job fills from global metrics. Identity is the node id
 * alone.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

import org.eclipse.epp.internal.mpc.core.service.Node;

public class SecureCatalogNode extends Node {

	private final SecureCatalogNodeType nodeType;
	private final Object parent;
	private final Object exposedItem;
	private InstallableRoot installableRoot;

	/**
	 * Both counters stay null until the metrics supply an entity that matches this node.
	 */
	private Integer sdcAllTimeInstalls;
	private Integer sdcRecentInstalls;

	public SecureCatalogNode(SoftwarePackVersion packVersion,
			ExposedSoftware exposedSoftware) {
		nodeType = SecureCatalogNodeType.SOFTWARE_PACK;
		parent = packVersion;
		exposedItem = exposedSoftware;
	}

	public SecureCatalogNode(ThirdPartyLibraryVersion libraryVersion,
			ThirdPartyLibrarySoftwareExposedIU library) {
		nodeType = SecureCatalogNodeType.LIBRARY;
		parent = libraryVersion;
		exposedItem = library;
	}

	/**
	 * The only constructor here that sets an id.
	 */
	public SecureCatalogNode(String id) {
		nodeType = SecureCatalogNodeType.NO_RESULT;
		parent = null;
		exposedItem = null;
		setId(id);
	}

	public Object getExposedItem() {
		return exposedItem;
	}

	public Object getParent() {
		return parent;
	}

	public SecureCatalogNodeType getNodeType() {
		return nodeType;
	}

	public void setInstallableRoot(InstallableRoot installableRoot) {
		this.installableRoot = installableRoot;
	}

	public InstallableRoot getInstallableRoot() {
		return installableRoot;
	}

	public Integer getSdcAllTimeInstalls() {
		return sdcAllTimeInstalls;
	}

	public void setSdcAllTimeInstalls(Integer sdcAllTimeInstalls) {
		this.sdcAllTimeInstalls = sdcAllTimeInstalls;
	}

	public Integer getSdcRecentInstalls() {
		return sdcRecentInstalls;
	}

	public void setSdcRecentInstalls(Integer sdcRecentInstalls) {
		this.sdcRecentInstalls = sdcRecentInstalls;
	}

	/**
	 * Equality uses only the id, so pack, library and placeholder nodes that share an id are equal
	 * and collapse into one element in sets.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof SecureCatalogNode)) {
			return false;
		}

		SecureCatalogNode other = (SecureCatalogNode) o;
		return getId().equals(other.getId());
	}

	/**
	 * The hash is derived from the id alone, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		return 17 + getId().hashCode() * 7;
	}
}
