package com.privavik.pulse2.client.common.download;

import java.io.File;

/**
 * Where the client keeps what it learns of the download mirrors' performance; an installer that
 * provisions an installation of its own keeps it in that installation's configuration.
 */
public class MirrorsPerformanceRegistry {

	private static final MirrorsPerformanceRegistry instance = new MirrorsPerformanceRegistry();

	private volatile File location;

	public static MirrorsPerformanceRegistry getInstance() {
		return instance;
	}

	public void setLocation(File location) {
		this.location = location;
	}
}
