/*
 * Holds three byte counts and a location fixed at construction, with no checks or conversion. Two
 * of the counts are served through IDiskspace; totalBytes and location are read only by toString.
 */
package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.common.fileutil.IDiskspace;

import java.io.File;

/**
 * Disk space figures as a platform reported them; -1 stands for a figure it does not give.
 */
public class BaseDiskspace implements IDiskspace {

	private final File location;
	private final long totalFreeBytes;
	private final long totalBytes;
	private final long bytesAvailable;

	public BaseDiskspace(File location, long totalFreeBytes, long totalBytes, long bytesAvailable) {
		this.location = location;
		this.totalFreeBytes = totalFreeBytes;
		this.totalBytes = totalBytes;
		this.bytesAvailable = bytesAvailable;
	}

	public long getBytesAvailable() {
		return bytesAvailable;
	}

	public long getTotalFreeBytes() {
		return totalFreeBytes;
	}

	@Override
	public String toString() {
		// Prints the raw counts, so a missing figure shows as -1. For example, available 5, free 7
		// and total 9 give "<location> [available 5, free 7, total 9]".
		return location + " [available " + bytesAvailable + ", free " + totalFreeBytes + ", total " + totalBytes + "]";
	}
}
