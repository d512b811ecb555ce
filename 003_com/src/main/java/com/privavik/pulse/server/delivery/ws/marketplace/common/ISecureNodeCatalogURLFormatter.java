/*
 * Catalog URL formatter that also accepts a catalog node.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

public interface ISecureNodeCatalogURLFormatter extends
		ISecureCatalogURLFormatter {

	public void setNode(SecureCatalogNode node);
}
