/*
 * Widens actionable blueprint repository loading so that update sites of the installer's plugin
 * software are also used as repositories. Artifact and metadata URI sets both start from the
 * parent's result and then gain every update site URL from each software entry of the standalone
 * Eclipse target, so both get identical additions.
 */
package com.privavik.pulse.installer.processor.online.plugin;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseP2Context;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.processor.online.load.LoadOnlineActionableBlueprintRepositoriesProcessor;

import java.net.URI;
import java.util.Set;

import org.eclipse.core.runtime.URIUtil;

@ContextConsumer({ IStandaloneEclipseP2Context.class })
public class LoadOnlinePluginProfileRepositoriesProcessor extends LoadOnlineActionableBlueprintRepositoriesProcessor {

	@Override
	protected Set<URI> getArtifactURIs() throws Exception {
		Set<URI> uris = super.getArtifactURIs();

		for (MSoftware software : getContextProvider()
				.getContext(IStandaloneEclipseP2Context.class)
				.getEclipseTarget()
				.getPluginFromInstaller()
				.getSoftware()) {
			// Software without an update site list is skipped instead of failing on null.
			if (software.getUpdateSites() != null) {
				for (MUpdateSite updateSite : software.getUpdateSites()) {
					// A malformed URL makes fromString throw, aborting the method; repeated URLs
					// collapse in the Set.
					uris.add(URIUtil.fromString(updateSite.getUrl()));
				}
			}
		}

		return uris;
	}

	@Override
	protected Set<URI> getMetadataURIs() throws Exception {
		Set<URI> uris = super.getMetadataURIs();

		for (MSoftware software : getContextProvider()
				.getContext(IStandaloneEclipseP2Context.class)
				.getEclipseTarget()
				.getPluginFromInstaller()
				.getSoftware()) {
			if (software.getUpdateSites() != null) {
				for (MUpdateSite updateSite : software.getUpdateSites()) {
					uris.add(URIUtil.fromString(updateSite.getUrl()));
				}
			}
		}

		return uris;
	}
}
