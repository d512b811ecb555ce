/*
 * Single-method predicate that accepts or rejects a secure catalog node.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.search;

import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;

public interface ISecureCatalogFilter {
	boolean isAllowed(SecureCatalogNode node);
}
