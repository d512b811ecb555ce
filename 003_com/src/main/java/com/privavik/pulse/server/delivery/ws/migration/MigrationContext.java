package com.privavik.pulse.server.delivery.ws.migration;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Version;

/**
 * Provides the parameters that can be used by the migration tools
 * 
 */
public class MigrationContext {

	private Version currentVersion;
	private Version lastRunVersion;
	/**
	 * Starts empty and is returned by reference, so entries written by one migration are visible
	 * to later migrations sharing this context.
	 */
	private Map<String, String> properties;

	public MigrationContext(Version currentVersion, Version lastRunVersion) {
		this.currentVersion = currentVersion;
		this.lastRunVersion = lastRunVersion;
		properties = new HashMap<String, String>();
	}

	public Version getCurrentVersion() {
		return currentVersion;
	}

	public Version getLastRunVersion() {
		return lastRunVersion;
	}

	/**
	 * Returns a collection of properties that the migration can write out to be
	 * picked up by the successive migrations
	 */
	public Map<String, String> getProperties() {
		return properties;
	}
}
