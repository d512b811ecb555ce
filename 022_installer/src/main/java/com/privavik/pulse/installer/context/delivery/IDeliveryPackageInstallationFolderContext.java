package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

/**
 * The folder a delivery package is installed into.
 */
public interface IDeliveryPackageInstallationFolderContext extends ITypedContext {

	File getFolder();

	void setFolder(File folder);
}
