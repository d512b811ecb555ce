/*
 * JAXB adapter that writes a SecureCatalogSoftware as a MarketplaceCatalogSoftware. Unmarshal
 * returns the marketplace object unchanged, which compiles only because MarketplaceCatalogSoftware
 * is a SecureCatalogSoftware.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class SecureCatalogSoftwareAdapter extends
		XmlAdapter<MarketplaceCatalogSoftware, SecureCatalogSoftware> {

	@Override
	public SecureCatalogSoftware unmarshal(MarketplaceCatalogSoftware v)
			throws Exception {
		return v;
	}

	@Override
	public MarketplaceCatalogSoftware marshal(SecureCatalogSoftware v)
			throws Exception {
		// Null passes the cast. Any SecureCatalogSoftware that is not a MarketplaceCatalogSoftware
		// throws ClassCastException.
		return (MarketplaceCatalogSoftware) v;
	}
}
