package com.privavik.pulse.server.delivery.jetbrains.ws.update;

import com.privavik.pulse.server.delivery.jetbrains.ws.plugin.VersionedFileSelector;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;

public class JetBrainsUpdaterService {
	
	private static final JetBrainsUpdaterService instance = new JetBrainsUpdaterService();
	
	/**
	 * Eager singleton; the private constructor keeps this the only instance.
	 */
	public static JetBrainsUpdaterService getInstance() {
		return instance;
	}
	
	private JetBrainsUpdaterService() {
	}
	
	/**
	 * Returns the most recent updater jar from the updater data directory.
	 * 
	 * @return the most recent "updater." file
	 */
	public File getLatestUpdaterJar() {
		File dataRoot = ModelTransaction.getDataDirectory();
		File updaterDir = new File(dataRoot,"core/jetbrains/updater"); 

		// Candidates are files in <data>/core/jetbrains/updater whose names start with "updater.";
		// the selector picks among them.
		VersionedFileSelector selector = new VersionedFileSelector(updaterDir, "updater.");
		return selector.getMostRecentFile();
	}

}
