/*
 * Holds build settings as a plain mutable bean: two path values, a resource root and a cache
 * directory, and the settings for bundle signing and executable signing. Each getter returns the
 * field as last set, or null before any set, with no validation.
 */
package com.privavik.pulse.installer.model;

public class MBuildSettings {

	private MPathValued resourceRoot;
	private MPathValued cacheDir;
	private MBundleSigning bundleSigning;
	private MExeSigning exeSigning;

	public MExeSigning getExeSigning() {
		return exeSigning;
	}

	public void setExeSigning(MExeSigning exeSigning) {
		this.exeSigning = exeSigning;
	}

	public MPathValued getResourceRoot() {
		return resourceRoot;
	}

	public void setResourceRoot(MPathValued resourceRoot) {
		this.resourceRoot = resourceRoot;
	}

	public MPathValued getCacheDir() {
		return cacheDir;
	}

	public void setCacheDir(MPathValued cacheDir) {
		this.cacheDir = cacheDir;
	}

	public MBundleSigning getBundleSigning() {
		return bundleSigning;
	}

	public void setBundleSigning(MBundleSigning bundleSigning) {
		this.bundleSigning = bundleSigning;
	}

}
