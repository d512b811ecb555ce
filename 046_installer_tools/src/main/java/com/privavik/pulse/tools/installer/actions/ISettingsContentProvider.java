package com.privavik.pulse.tools.installer.actions;

import com.privavik.pulse.tools.installer.model.BuildRequest;

import java.io.File;
import java.net.URI;
import java.util.Collection;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.maynstall.client.core.IMaynstallRequest;

/**
 * What a program that builds installers adds to the settings SettingsGenerator writes. Set
 * process-wide through SettingsGenerator.setExtraContentProvider.
 */
public interface ISettingsContentProvider {

	/**
	 * Adds files to the settings folder before it is registered and packed.
	 */
	public void contributeContent(File destinationFolder) throws Exception;

	/**
	 * A folder of artifacts to bundle with the installers, or null.
	 */
	public File getExternalArtifactsBin();

	/**
	 * The units to bundle into installers for an operating system.
	 */
	public Collection<IInstallableUnit> getBundleIUs(String os);

	/**
	 * The artifact repositories the bundled units are taken from.
	 */
	public URI[] getBundleURIs(String os);

	/**
	 * Whether the artifacts of the installer's own units are bundled too.
	 */
	public boolean includeStandardIUArtifacts();

	/**
	 * The request that registers the installer.xml held gzipped in registrationBundle with the
	 * server. ncId is the id of the catalog blueprint the definition installs, or null.
	 */
	public IMaynstallRequest prepareRegisterInstallerRequest(BuildRequest request, File registrationBundle, String ncId);
}
