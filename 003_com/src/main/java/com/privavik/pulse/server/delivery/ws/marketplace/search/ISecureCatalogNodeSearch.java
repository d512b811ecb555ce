/*
 * Looks up one secure catalog node from its identifier string.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.search;

import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;

public interface ISecureCatalogNodeSearch {
	public SecureCatalogNode searchFor(String id);
}
