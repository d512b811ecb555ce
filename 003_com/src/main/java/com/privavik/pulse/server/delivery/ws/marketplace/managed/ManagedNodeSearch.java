/*
 * Looks up a catalog node by id for a delivery package, using software metadata taken either from
 * the package's marketplace catalog or from the package's own security settings. searchFor picks a
 * NodeService lookup based on the package's primary pack id. It passes along the transaction and
 * Eclipse version given at construction, and getCatalogMeta supplies the metadata set for both
 * lookups.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareMeta;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogNodeSearch;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.osgi.framework.Version;

public class ManagedNodeSearch implements ISecureCatalogNodeSearch {

	private final ModelTransaction transaction;
	private final BundledDeliveryPackage bundledDeliveryPackage;
	private final Version eclipseParamVersion;
	
	public ManagedNodeSearch( ModelTransaction transaction, BundledDeliveryPackage bundledDeliveryPackage, Version eclipseParamVersion ) {
		this.transaction = transaction;
		this.bundledDeliveryPackage = bundledDeliveryPackage;
		this.eclipseParamVersion = eclipseParamVersion;
	}
	
	@Override
	public SecureCatalogNode searchFor( String id ) {
		// Packages whose primary pack id is on-demand use the lookup that takes no package; every
		// other package is passed to the lookup as well.
		if ( "on-demand".equals( bundledDeliveryPackage.getPrimaryPackID() ) ) {
			return NodeService.findNodeFor( this.transaction, getCatalogMeta( this.bundledDeliveryPackage, transaction ), id, eclipseParamVersion );
		}
		return NodeService.findNodeFor( this.transaction, this.bundledDeliveryPackage, id, getCatalogMeta( this.bundledDeliveryPackage, transaction ), eclipseParamVersion );
	}
	
	/**
	 * A non-empty marketplace GUID takes precedence over the package's own catalog metadata; the
	 * transaction is only used on that path.
	 */
	private SortedSet<? extends SecureCatalogSoftwareMeta> getCatalogMeta( BundledDeliveryPackage bdp, ModelTransaction transaction ) {
		SortedSet<? extends SecureCatalogSoftwareMeta> softwareMetadata =
				null;
		if ( bdp.getMarketplaceGUID() != null && bdp.getMarketplaceGUID().length() > 0 ) {
			try {
				Marketplace marketplace = transaction.getVersioned( Marketplace.class, bdp.getMarketplaceGUID()  );
				softwareMetadata = marketplace.getCatalog().getSoftwareMetadata();
				// A catalog with no metadata is turned into an empty set, so this path returns a
				// set rather than null.
				if ( softwareMetadata == null ) {
					softwareMetadata = new TreeSet<SecureCatalogSoftwareMeta>();
				}
			} catch ( Exception e ) {
				DeliveryLog.io().log( Level.SEVERE, "Can not find marketplace " + bdp.getMarketplaceGUID(), e );
				softwareMetadata = new TreeSet<SecureCatalogSoftwareMeta>();
			}
		} else {
			softwareMetadata = bdp.getSecurity().getSoftwareMetaFromCatalog();
		}
		return softwareMetadata;
	}
}
