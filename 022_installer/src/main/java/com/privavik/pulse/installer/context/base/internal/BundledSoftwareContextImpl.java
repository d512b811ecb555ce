package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IBundledSoftwareContext;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the catalog of the installer's software in this context's data. A
 * delivery package's installer sets the package's catalog; an installer that carries no catalog
 * of its own gets an empty one, which knows no software.
 */
public class BundledSoftwareContextImpl extends TypedContext implements IBundledSoftwareContext {

	private static final String CATALOG = "bundled_catalog";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public ClientCatalogSoftware getSoftware(String id) {
		ClientCatalog catalog = getCatalog();
		return catalog == null ? null : catalog.getSoftwareBySoftwareID(id);
	}

	public ClientCatalog getCatalog() {
		return (ClientCatalog) data.getData(CATALOG);
	}

	public void setCatalog(ClientCatalog catalog) {
		data.setData(CATALOG, catalog);
	}

	public void initializeCatalog() {
		if (getCatalog() == null) {
			setCatalog(new ClientCatalog() {
				@Override
				public ClientCatalogSoftware getSoftwareBySoftwareID(String id) {
					return null;
				}
			});
		}
	}
}
