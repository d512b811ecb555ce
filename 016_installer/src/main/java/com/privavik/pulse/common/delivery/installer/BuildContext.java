/*
 * Holds the destination directory for build activities and returns whatever File it was given,
 * including null.
 */
package com.privavik.pulse.common.delivery.installer;

import java.io.File;

/**
 * Context passed to all build activities
 *
 */
public class BuildContext {

	private final File destinationDirectory;
	
	public BuildContext(File destinationDirectory) {
		this.destinationDirectory = destinationDirectory;
	}
	
	public File getDestinationDirectory() {
		return destinationDirectory;
	}
	
}
