/*
 * Maps packs, third-party libraries, the runtime, runtime dependencies and popular software to
 * repository URIs. Each has two forms, one used for online installs and upgrades and one used for
 * resolution and build. It also exposes string base URIs for the site installer, packages, health
 * checks and registration, and a table from bundled types to strings. IDEPackageResolutionService
 * appends a package id and version segment to getPackageUri to build a package's online site URI.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.model.pack.LocalUpdateSite;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledWSType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.osgi.framework.Version;

public interface IMirrorURIProvider {

	public URI getPackUriForOnlineInstallsAndUpgrades(SoftwarePackVersion packVersion) throws URISyntaxException;

	public URI getPackUriForResolutionAndBuild(SoftwarePackVersion packVersion) throws URISyntaxException;

	public URI getLibraryUriForOnlineInstallsAndUpgrades(ThirdPartyLibraryVersion packVersion) throws URISyntaxException;

	public URI getLibraryUriForResolutionAndBuild(ThirdPartyLibraryVersion packVersion) throws URISyntaxException;

	public URI getRuntimeUriForOnlineInstallsAndUpgrades() throws URISyntaxException;

	public URI getRuntimeUriForResolutionAndBuild() throws URISyntaxException;

	public URI getRuntimeDependenciesUriForOnlineInstallsAndUpgrades(String type) throws URISyntaxException;

	/**
	 * Unlike its online counterpart, the resolution form also takes a shared flag.
	 */
	public URI getRuntimeDependenciesUriForResolutionAndBuild(String type, boolean shared) throws URISyntaxException;

	public URI getPopularSoftwareUriForOnlineInstallsAndUpgrades(SoftwarePackVersion packVersion, LocalUpdateSite localSite) throws URISyntaxException;

	public URI getPopularSoftwareUriForResolutionAndBuild(SoftwarePackVersion packVersion, LocalUpdateSite localSite) throws URISyntaxException;

	public String getSiteInstallerUri();

	public String getPackageUri();

	public Map<BundledWSType, String> getBundledMappings();

	public String getInstallerHealthCheckURI();

	/**
	 * Takes three versions and returns a string.
	 */
	public String determineEclipseFromBundle(Version b, Version bfrom, Version bto);

	public String getRegisterInstallerUri();

}
