package com.privavik.pulse2.client.common.internal.download;

import java.io.File;

/**
 * The folder downloads are staged in before they reach their repository.
 */
public class PulseDownloadContext {

	private static volatile File workDirectory;

	private PulseDownloadContext() {
	}

	public static void setWorkDirectory(File directory) {
		workDirectory = directory;
	}
}
