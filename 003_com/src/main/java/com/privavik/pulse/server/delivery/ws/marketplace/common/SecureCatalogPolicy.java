/*
 * Fixed software catalog policy whose answer to whether a catalog exists is set once at
 * construction and never changes.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwarePolicy;

public class SecureCatalogPolicy implements SecureCatalogSoftwarePolicy {

	private final boolean hasCatalog;

	public SecureCatalogPolicy(boolean hasCatalog) {
		super();
		this.hasCatalog = hasCatalog;
	}

	@Override
	public boolean hasSoftwareCatalog() {
		return hasCatalog;
	}

}
