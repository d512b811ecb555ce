package com.privavik.pulse.server.delivery.api;

import java.io.File;

public interface ServerInstallDetails {

	/**
	 * Returns the directory where the data files of the delivery server are stored
	 */
	public File getDataFilesDirectory();

	/**
	 * Returns the directory where the delivery server is installed
	 */
	public File getServerInstallDirectory();
	
	/**
	 * Reports whether the server runs as a Windows service.
	 */
	boolean isInstalledAsWindowsService();

}
