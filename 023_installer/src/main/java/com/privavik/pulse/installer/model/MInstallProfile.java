/*
 * Serializable description of a profile install: its blueprint, uninstaller, profile settings,
 * supported platforms and two alternative JRE sources, one from the installer and one from the
 * blueprint. Every field is a plain nullable reference set on its own. Only the uninstaller has a
 * has-check, and nothing ties the two JRE fields together, so both, one or neither may be set.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MInstallProfile implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private MInstallBlueprint blueprint;
	/**
	 * Read by MInstallerDefinition.getUninstaller only when the install definition has no external
	 * lineup.
	 */
	private MUninstaller uninstaller;
	private MProfileSettings profileSettings;
	private MSupportedPlatforms supportedPlatforms;
	private MJreFromInstaller jreFromInstaller;
	private MJreFromBlueprint jreFromBlueprint;
	
	public MInstallBlueprint getBlueprint() {
		return blueprint;
	}

	public void setBlueprint(MInstallBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public MUninstaller getUninstaller() {
		return uninstaller;
	}

	public void setUninstaller(MUninstaller uninstaller) {
		this.uninstaller = uninstaller;
	}

	/**
	 * Goes through getUninstaller rather than the field, so an overriding getter would also change
	 * this result.
	 */
	public boolean hasUninstaller() {
		return (getUninstaller() != null) ? true : false;
	}
	
	public MProfileSettings getProfileSettings() {
		return profileSettings;
	}

	public void setProfileSettings(MProfileSettings profileSettings) {
		this.profileSettings = profileSettings;
	}

	public MSupportedPlatforms getSupportedPlatforms() {
		return supportedPlatforms;
	}

	public void setSupportedPlatforms(MSupportedPlatforms supportedPlatforms) {
		this.supportedPlatforms = supportedPlatforms;
	}

	public MJreFromInstaller getJreFromInstaller() {
		return jreFromInstaller;
	}

	public void setJreFromInstaller(MJreFromInstaller embeddedJreData) {
		this.jreFromInstaller = embeddedJreData;
	}

	public void setJreFromBlueprint(MJreFromBlueprint derivedJreData) {
		this.jreFromBlueprint = derivedJreData;
	}

	public MJreFromBlueprint getJreFromBlueprint() {
		return jreFromBlueprint;
	}

}
