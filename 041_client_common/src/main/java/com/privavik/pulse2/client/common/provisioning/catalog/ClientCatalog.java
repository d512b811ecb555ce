package com.privavik.pulse2.client.common.provisioning.catalog;

/**
 * The software a blueprint may draw on, looked up by its catalog id.
 */
public abstract class ClientCatalog {

	/**
	 * The software with the given catalog id, null when the catalog has none.
	 */
	public abstract ClientCatalogSoftware getSoftwareBySoftwareID(String id);
}
