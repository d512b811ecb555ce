package com.privavik.pulse.client.common.fileutil;

import java.io.File;

/**
 * The space on the volume that holds a location, as the Java runtime reports it.
 */
public class DiskServices {

	private DiskServices() {
	}

	/**
	 * Prepares the disk services for use. The runtime's own file system calls give the figures,
	 * so there is nothing to load.
	 */
	public static void initialize() {
	}

	/**
	 * The space on the volume of location, or of its nearest existing parent when it does not
	 * exist yet.
	 */
	public static IDiskspace calculateDiskspace(File location) {
		File existing = location.getAbsoluteFile();
		while (existing.getParentFile() != null && !existing.exists())
			existing = existing.getParentFile();
		final long available = existing.getUsableSpace();
		final long free = existing.getFreeSpace();
		return new IDiskspace() {
			public long getBytesAvailable() {
				return available;
			}

			public long getTotalFreeBytes() {
				return free;
			}
		};
	}
}
