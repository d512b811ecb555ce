/*
 * Catalog view of a bundled delivery package. Each software ID is turned once into a
 * DeliveryPackageClientCatalogSoftware, built from the newest version's component branding, and is
 * then served from a cache.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageComponentBranding;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.HashMap;
import java.util.Map;

public class DeliveryPackageClientCatalog extends ClientCatalog {

	private final BundledDeliveryPackage deliveryPackage;
	/**
	 * Cache keyed by software ID. Entries are never removed, and an ID with no branding is cached
	 * too.
	 */
	private Map<String,DeliveryPackageClientCatalogSoftware> software = new HashMap<>();
	private final IScopedContextProvider cprovider;

	public DeliveryPackageClientCatalog(BundledDeliveryPackage deliveryPackage,IScopedContextProvider cprovider) {
		this.deliveryPackage = deliveryPackage;
		this.cprovider  = cprovider;
	}

	@Override
	public ClientCatalogSoftware getSoftwareBySoftwareID(String id) {
		DeliveryPackageClientCatalogSoftware s = software.get(id);
		if(s == null) {
			s = createSoftware(id);
			software.put(id, s);
		}

		return s;
	}

	private  DeliveryPackageClientCatalogSoftware  createSoftware(String softwareID) {
		// Requires at least one version, since SortedSet.last throws on an empty set. An ID
		// missing from the branding map yields null branding, which the software object serves as
		// blank text and a null image.
		BundledDeliveryPackageVersion latest = deliveryPackage.getVersions().last();
		BundledDeliveryPackageComponentBranding selected = latest.getComponentBranding().get(softwareID);


		return new DeliveryPackageClientCatalogSoftware(softwareID,selected,cprovider);
	}



}
