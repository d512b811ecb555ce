package com.privavik.pulse.tools.installer.model;

/**
 * What a build packages for each target besides the settings: the native installer, the plain
 * installer archive, or both.
 */
public enum PackagingStrategy {
	CREATE_INSTALLER, CREATE_ARCHIVE, CREATE_BOTH;

	/**
	 * Reads the "pulse.dev.mode" system property.
	 */
	public static PackagingStrategy fromDevMode() {
		return fromDevMode("true".equals(System.getProperty("pulse.dev.mode")));
	}

	/**
	 * Development builds only need the archive to run; others give the installer.
	 */
	public static PackagingStrategy fromDevMode(boolean devMode) {
		return devMode ? CREATE_ARCHIVE : CREATE_INSTALLER;
	}

	public boolean createsInstaller() {
		return this != CREATE_ARCHIVE;
	}

	public boolean createsArchive() {
		return this != CREATE_INSTALLER;
	}
}
