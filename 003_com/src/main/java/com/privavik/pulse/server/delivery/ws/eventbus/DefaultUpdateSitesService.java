/*
 * Maps third-party library versions and software pack versions to local URIs. It delegates to a
 * mirror URI provider rooted at the data directory named by a system property. A
 * URISyntaxException from the provider is rethrown as IllegalStateException, with the version in
 * the message.
 */
package com.privavik.pulse.server.delivery.ws.eventbus;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.api.DeliveryUpdateSitesService;
import com.privavik.pulse.server.delivery.ws.promote.ServerMirrorURIProvider;

import java.net.URI;
import java.net.URISyntaxException;

public class DefaultUpdateSitesService implements DeliveryUpdateSitesService {

    private ServerMirrorURIProvider mirrorURIProvider;

    public DefaultUpdateSitesService() {
        // The data-directory property is read once, at construction, so later changes to it do not
        // affect this instance. If the property is unset, null is passed to the provider.
        this.mirrorURIProvider = new ServerMirrorURIProvider(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
    }

    @Override
    public URI getLocalURITo(ThirdPartyLibraryVersion tplibVersion) {
        try {
            // The same provider serves both overloads; only the method it calls differs by version
            // type.
            return mirrorURIProvider.getLibraryUriForResolutionAndBuild(tplibVersion);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Could not create a URI for " + tplibVersion, e);
        }
    }

    @Override
    public URI getLocalURITo(SoftwarePackVersion packVersion) {
        try {
            return mirrorURIProvider.getPackUriForResolutionAndBuild(packVersion);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Could not create a URI for " + packVersion, e);
        }
    }

}
