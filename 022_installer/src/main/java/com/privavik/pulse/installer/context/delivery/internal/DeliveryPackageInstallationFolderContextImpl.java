package com.privavik.pulse.installer.context.delivery.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Typed context that keeps the package's installation folder in this context's data.
 */
public class DeliveryPackageInstallationFolderContextImpl extends TypedContext
		implements IDeliveryPackageInstallationFolderContext {

	private static final String FOLDER = "delivery_installation_folder";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public File getFolder() {
		// Returns null until setFolder has stored a folder.
		return (File) data.getData(FOLDER);
	}

	public void setFolder(File folder) {
		data.setData(FOLDER, folder);
	}
}
