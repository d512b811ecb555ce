/*
 * Catalog URL formatter that also accepts a category through a setter.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.common;

import org.eclipse.epp.internal.mpc.core.service.Category;

public interface ISecureCategoryCatalogURLFormatter extends
		ISecureCatalogURLFormatter {
	public void setCategory(Category category);
}
