/*
 * Resolves the update-site URL for one software pack version. It prefers a mirror URI from
 * ServerMirrorURIProvider, which is rooted at the directory named by a system property. If the
 * mirror lookup throws, the failure is logged as SEVERE and the URL is built instead from the
 * DLSITE service base, the pack version and the update-site path.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.LocalUpdateSite;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.promote.ServerMirrorURIProvider;

import java.net.URI;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.core.runtime.URIUtil;

public class MarketplaceNodeUpdateSiteFormatter {
    
    private ServerMirrorURIProvider serverMirrorURIProvider;
    private final SoftwarePackVersion softwarePackVersion;

    public MarketplaceNodeUpdateSiteFormatter(SoftwarePackVersion softwarePackVersion){
        this.softwarePackVersion = softwarePackVersion;
        // The system property is read once, when the formatter is built, so later changes to it
        // are not seen by this instance.
        serverMirrorURIProvider = new ServerMirrorURIProvider(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
    }
    
    public String getURL(LocalUpdateSite updateSite){
        try {
            URI mirrorURIForOnlineInstallsAndUpgrades = serverMirrorURIProvider.getPopularSoftwareUriForOnlineInstallsAndUpgrades(softwarePackVersion, updateSite);
            // Eclipse URIUtil renders the URI without percent-encoding, so the returned string
            // carries the raw characters.
            String mirrorURI = URIUtil.toUnencodedString(mirrorURIForOnlineInstallsAndUpgrades);
            return mirrorURI;
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE,  "Can not get mirror url for " + updateSite, e);
        }
        String url = DeliveryURLService.getURLTo(WSType.DLSITE, softwarePackVersion.getId());
        // Fallback example: DLSITE base B for the pack id, version 1.2.0 and update-site path
        // "updates" give "B/1.2.0/updates".
        return MessageFormat.format("{0}/{1}/{2}", url, softwarePackVersion.getVersion().toString(), updateSite.getPath());
    }

}
