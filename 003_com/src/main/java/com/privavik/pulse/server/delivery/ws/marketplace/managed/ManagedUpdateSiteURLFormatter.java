/*
 * Builds the update-site URL for a node in the form site/node/guid_marketplaceId/version/nodeId,
 * adding the Eclipse version as one more last segment when one was given. The node is set through
 * setNode before each getURL call and cleared afterwards, while the package, ids and versions stay
 * fixed.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureNodeCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;

import java.text.MessageFormat;

import org.osgi.framework.Version;

public class ManagedUpdateSiteURLFormatter implements ISecureNodeCatalogURLFormatter {

	/**
	 * This is the only mutable field, and it is null again after every getURL call.
	 */
	private SecureCatalogNode node;
	private final BundledDeliveryPackage deliveryPackage;
	private final Version version;
	private final Version eclipseVersion;
	private final String marketplaceId;
	
	public ManagedUpdateSiteURLFormatter( BundledDeliveryPackage deliveryPackage, String marketplaceId, Version version, Version eclipseVersion ) {
		this.deliveryPackage = deliveryPackage;
		this.marketplaceId = marketplaceId;
		this.version = version;
		this.eclipseVersion = eclipseVersion;
	}
	
	@Override
	public String getURL() {
		try {
			String urlTo = DeliveryURLService.getURLTo( WSType.MARKET, "site/node" );
			// This layout matches what MarketplaceCompositeUpdatesiteServlet parses: GUID and
			// marketplace id split at the first underscore, then version, node id and the optional
			// Eclipse version.
			if ( this.eclipseVersion == null ) {
				return MessageFormat.format( "{0}/{1}_{2}/{3}/{4}", urlTo, this.deliveryPackage.getGUID(), this.marketplaceId, this.version.toString(), this.node.getId() );
			} else {
				return MessageFormat.format( "{0}/{1}_{2}/{3}/{4}/{5}", urlTo, this.deliveryPackage.getGUID(), this.marketplaceId, this.version.toString(), this.node.getId(), this.eclipseVersion );
			}
		} finally {
			this.node = null;
		}
	}

	@Override
	public void setNode( SecureCatalogNode node ) {
		this.node = node;
	}
}
