/*
 * Admits a catalog node only when NodeService reports it as available for the delivery package
 * given at construction.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogFilter;

public class ManagedSecureCatalogFilter implements ISecureCatalogFilter {

	private final BundledDeliveryPackage bundledDeliveryPackage;
	
	public ManagedSecureCatalogFilter ( BundledDeliveryPackage bundledDeliveryPackage ) {
		this.bundledDeliveryPackage = bundledDeliveryPackage;
	}
	
	/**
	 * The filter holds nothing but the package, so one instance can check any number of nodes.
	 */
	@Override
	public boolean isAllowed( SecureCatalogNode node ) {
		return NodeService.isAvailableFor( this.bundledDeliveryPackage, node );
	}
}
