/*
 * Locates the newest runtime plugin file kept under the server data directory's
 * core/jetbrains/plugins folder.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.plugin;

import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;

public class JetBrainsRuntimePluginService {

	private static final String SDC_RUNTIME_PLUGIN_PREFIX = "sdc.runtime.";
	private static final String PLUGINS_JETBRAINS = "core/jetbrains/plugins";

	/**
	 * Synchronized on the class, and it returns null when the folder cannot be listed or no name
	 * yields a parsable version.
	 */
	public static synchronized File getBaseRuntimePlugin() throws Exception {
		File directory = new File(ModelTransaction.getDataDirectory(), PLUGINS_JETBRAINS);
		VersionedFileSelector fs = new VersionedFileSelector(directory, SDC_RUNTIME_PLUGIN_PREFIX);
		return fs.getMostRecentFile();
	}

}
