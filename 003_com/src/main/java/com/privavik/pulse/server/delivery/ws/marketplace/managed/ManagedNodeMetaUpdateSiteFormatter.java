/*
 * Builds the update-site URL for one catalog node under the market service's site/node path. The
 * package, marketplace id, node and Eclipse version are all fixed at construction, so getURL keeps
 * no per-call state, unlike the setter-based formatters in this package.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;

import java.text.MessageFormat;

import org.osgi.framework.Version;

public class ManagedNodeMetaUpdateSiteFormatter implements ISecureCatalogURLFormatter {
	
	private final BundledDeliveryPackage bundledPackage;
	private final SecureCatalogNode node;
	private Version eclipseVersion;
	private final String marketplaceId;
	
	public ManagedNodeMetaUpdateSiteFormatter( BundledDeliveryPackage bundledPackage, String marketplaceid, SecureCatalogNode node, Version eclipseVersion ) {
		this.bundledPackage = bundledPackage;
		this.marketplaceId = marketplaceid;
		this.node = node;
		this.eclipseVersion = eclipseVersion;
	}
	
	@Override
	public String getURL() {
		String urlTo = DeliveryURLService.getURLTo( WSType.MARKET, "site/node" );
		// There are four shapes. The package GUID gets _marketplaceId appended when an id is
		// given, the Eclipse version becomes the last segment when present, and the literal
		// PKG_VERSION fills the version slot. For example, GUID g, id m, node n and version 4.7.0
		// give .../site/node/g_m/PKG_VERSION/n/4.7.0.
		if ( this.eclipseVersion != null ) {
			if ( this.marketplaceId != null ) {
				return MessageFormat.format( "{0}/{1}_{2}/PKG_VERSION/{3}/{4}", urlTo, this.bundledPackage.getGUID(), this.marketplaceId, this.node.getId(), this.eclipseVersion.toString() );
			} else {
				return MessageFormat.format( "{0}/{1}/PKG_VERSION/{2}/{3}", urlTo, this.bundledPackage.getGUID(), this.node.getId(), this.eclipseVersion.toString() );
			}
		} else {
			if ( this.marketplaceId != null ) {
				return MessageFormat.format( "{0}/{1}_{2}/PKG_VERSION/{3}", urlTo, this.bundledPackage.getGUID(), this.marketplaceId, this.node.getId() );
			} else {
				return MessageFormat.format( "{0}/{1}/PKG_VERSION/{2}", urlTo, this.bundledPackage.getGUID(), this.node.getId() );
			}
		}
	}
}
