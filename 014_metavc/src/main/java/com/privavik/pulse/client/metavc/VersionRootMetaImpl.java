/*
 * Wraps a version parsed from a string and reports whether it counts as promoted.
 */
package com.privavik.pulse.client.metavc;

import org.osgi.framework.Version;

public class VersionRootMetaImpl extends IDataService.VersionRootMeta {

	private Version version;

	public VersionRootMetaImpl(String version) {
		this.version = Version.parseVersion(version);
	}

	@Override
	public Version getVersion() {
		return version;
	}

	@Override
	public boolean isPromoted() {
		// Example: "3.0.0" counts as promoted, but "3.1.0" and "3.0.2" do not.
		return version.getMicro() == 0 && version.getMinor() == 0;
	}

}
