/*
 * Groups four kinds of install description (Eclipse plugin, explorer, profile and external lineup)
 * as independent nullable fields with no has-checks. MInstallerDefinition.getUninstaller reads the
 * external lineup first and falls back to the profile, so when both are set the lineup's
 * uninstaller is the one used.
 */
package com.privavik.pulse.installer.model;

public class MInstallDefinition {

	private MInstallEclipsePlugin eclipsePlugin;
	private MInstallExplorer explorer;
	private MInstallProfile profile;
	private MInstallExternalLineup externalLineup;

	public MInstallExplorer getExplorer() {
		return explorer;
	}

	public void setExplorer(MInstallExplorer explorer) {
		this.explorer = explorer;
	}

	public MInstallProfile getProfile() {
		return profile;
	}

	public void setProfile(MInstallProfile profile) {
		this.profile = profile;
	}

	public void setEclipsePlugin(MInstallEclipsePlugin eclipsePlugin) {
		this.eclipsePlugin = eclipsePlugin;
	}
	
	public MInstallEclipsePlugin getEclipsePlugin() {
		return eclipsePlugin;
	}

	public void setExternalLineup(MInstallExternalLineup externalLineup) {
		this.externalLineup = externalLineup;
	}
	
	public MInstallExternalLineup getExternalLineup() {
		return externalLineup;
	}
}
