package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

/**
 * The catalog of the software an installer carries, and its software by id.
 */
public interface IBundledSoftwareContext extends ITypedContext {

	/**
	 * The catalog's software with the given id, null when there is no catalog or it has none.
	 */
	public ClientCatalogSoftware getSoftware(String id);

	public ClientCatalog getCatalog();

	public void setCatalog(ClientCatalog catalog);

	/**
	 * Loads the catalog the installer carries, unless one is already set.
	 */
	public void initializeCatalog() throws Exception;
}
