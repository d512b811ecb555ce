/*
 * Contract for objects that produce a catalog URL string.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

public interface ISecureCatalogURLFormatter {
	public String getURL();
}
