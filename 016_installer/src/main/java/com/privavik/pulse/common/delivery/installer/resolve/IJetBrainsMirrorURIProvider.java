/*
 * Supplies two URIs for a platform name and a minimum build version: one for online installs and
 * upgrades of a patch, and one for resolving and building a pack.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import java.net.URI;
import java.net.URISyntaxException;

import org.osgi.framework.Version;

public interface IJetBrainsMirrorURIProvider {
	
	public URI getJetBrainsPatchUriForOnlineInstallsAndUpgrades(String platform, Version minJetBrainsBuildVersion) throws URISyntaxException;
    public URI getJetBrainsPackUriForResolutionAndBuild(String platform, Version minJetBrainsBuildVersion) throws URISyntaxException;

}
