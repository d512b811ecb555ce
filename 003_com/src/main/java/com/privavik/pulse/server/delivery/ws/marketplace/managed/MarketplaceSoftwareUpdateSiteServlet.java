/*
 * Serves a managed package's marketplace update site by decoding the request path into a parameter
 * map that every other override reads by key. getPathParameters runs first: it splits the path
 * into package guid, optional marketplace guid, package version, software id and optional Eclipse
 * version, and it sets 404 and returns null when a segment is missing. The other overrides each
 * look the bundled delivery package up again from the guid and version and use it to build the
 * node search, the URL formatter, the Eclipse version and the installable-unit properties. The
 * marketplace guid decides whether any marketplace metric properties are emitted.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.MetricIDService;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftware;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.marketplace.AbstractMarketplaceSoftwareUpdateSiteServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogNodeSearch;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;

public class MarketplaceSoftwareUpdateSiteServlet extends
        AbstractMarketplaceSoftwareUpdateSiteServlet {

    private static final long serialVersionUID = 7854031134126880667L;
    private static final String SOFTWARE_ID = "software_id";
    private static final String VERSION = "version";
    private static final String GUID = "guid";
    private static final String E_VERSION = "eversion";

    @Override
    protected Map<String, String> getPathParameters(
            HttpServletRequest request, HttpServletResponse response) {
        Map<String, String> parameters = new HashMap<String, String>();

        // Path layout is /guid[_marketplace]/version/softwareId[/eversion/...]; for
        // "/pkg_mkt/2.0.0/feat/4.5/content.xml" this yields guid "pkg", marketplace "mkt", version
        // "2.0.0", software_id "feat" and eversion "4.5".
        int index1, index2, index3 = -1;
        // package guid
        String pathInfo = request.getPathInfo();
        // A path of "/" or shorter cannot hold even the first segment, so it is rejected before
        // indexOf is used.
        if (pathInfo == null || pathInfo.length() < 2) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        index1 = pathInfo.indexOf('/', 1);
        if (index1 == -1) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        index2 = pathInfo.indexOf('/', index1 + 1);
        if (index2 == -1) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        // Check for eversion parameter
        String eVersion = null;
        index3 = pathInfo.indexOf('/', index2 + 1);
        if (index3 != -1) {
            int index4 = pathInfo.indexOf('/', index3 + 1);
            if (index4 != -1) {
                eVersion = pathInfo.substring(index3 + 1, index4);
            }
        }
        String version = pathInfo.substring(index1 + 1, index2);

        String guid = getPackageGuid(pathInfo, index1);

        parameters.put(GUID, guid);

        String marketplaceId = getMarketplaceGuid(pathInfo, index1);
        BundledDeliveryPackage deliveryPackage = null;
        // The package is looked up only when no marketplace was given in the path, so an unknown
        // guid with an explicit marketplace still passes here and fails later in the lookups of
        // the other overrides.
        if (marketplaceId == null) {
            deliveryPackage = BundledDeliveryPackageUtil
                    .getDeliveryPackage(guid, version);
            if (deliveryPackage == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }
            marketplaceId = deliveryPackage.getMarketplaceGUID();
        }
        // The package's own marketplace guid may be null, in which case the key is left out and
        // getIUProperties adds no metrics.
        if (marketplaceId != null) {
            parameters.put("marketplace_guid", marketplaceId);
        }

        parameters.put(VERSION, version);
        // Null is stored on purpose when absent; readers test the value with get() and treat null
        // as "not given".
        parameters.put(E_VERSION, eVersion);
        // Cutting at index2 rebases the string so it starts at "/softwareId/..."; index1 is reused
        // as the end of the software id, which must be followed by a slash.
        pathInfo = pathInfo.substring(index2);
        index1 = pathInfo.indexOf('/', 1);
        if (index1 == -1) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        parameters.put(SOFTWARE_ID, pathInfo.substring(1, index1));
        return parameters;
    }

    /**
     * Everything before the first underscore is the package guid; "abc_x_y" gives "abc", and a
     * segment without an underscore is returned whole.
     */
    private String getPackageGuid(String pathInfo, int index1) {
        String packageGuidCandidate = pathInfo.substring(1, index1);
        String guid;

        if (packageGuidCandidate.contains("_")) {
            guid = packageGuidCandidate.substring(0,
                    packageGuidCandidate.indexOf("_"));
        } else {
            guid = packageGuidCandidate;
        }
        return guid;
    }

    /**
     * Everything after the first underscore, so "abc_x_y" gives "x_y"; a segment ending in an
     * underscore gives an empty string rather than null.
     */
    private String getMarketplaceGuid(String pathInfo, int index1) {
        String marketplace_guid = null;
        String packageGuidCandidate = pathInfo.substring(1, index1);

        if (packageGuidCandidate.contains("_")) {
            marketplace_guid = packageGuidCandidate.substring(packageGuidCandidate
                    .indexOf("_") + 1);
        }
        return marketplace_guid;
    }

    /**
     * Returns null when the version parameter is missing or no package matches the guid and
     * version; otherwise the search is scoped to that package and the requested Eclipse version.
     */
    @Override
    protected ISecureCatalogNodeSearch getNodeSearch(
            ModelTransaction transaction, Map<String, String> parameters,
            Version eclipseVersion) {
        String pVersion = parameters.get(VERSION);
        if (pVersion == null)
            return null;
        BundledDeliveryPackage bundledDeliveryPackage = BundledDeliveryPackageUtil
                .getDeliveryPackage(parameters.get(GUID), pVersion);
        if (bundledDeliveryPackage == null)
            return null;
        return new ManagedNodeSearch(transaction, bundledDeliveryPackage,
                eclipseVersion);
    }

    /**
     * Same null cases as getNodeSearch; the eversion text goes through Version.parseVersion, which
     * throws IllegalArgumentException on malformed input.
     */
    @Override
    protected ISecureCatalogURLFormatter getUpdateSiteUrlFormatter(
            ModelTransaction modelTransaction, SecureCatalogNode node,
            Map<String, String> parameters) {
        String pVersion = parameters.get(VERSION);
        if (pVersion == null)
            return null;
        BundledDeliveryPackage bundledDeliveryPackage = BundledDeliveryPackageUtil
                .getDeliveryPackage(parameters.get(GUID), pVersion);
        if (bundledDeliveryPackage == null)
            return null;

        return new ManagedNodeMetaUpdateSiteFormatter(
                bundledDeliveryPackage, parameters.get("marketplace_guid"),
                node, parameters.get(E_VERSION) == null ? null
                        : Version.parseVersion(parameters.get(E_VERSION)));
    }

    @Override
    protected String getUpdateSiteVersion(ModelTransaction modelTransaction,
            Map<String, String> parameters) {
        return parameters.get(VERSION);
    }

    /**
     * Prefers the Eclipse version the package restricts its best primary-pack version to; only if
     * there is none does it fall back to the eversion path segment, which Version.parseVersion
     * turns into the empty version when null.
     */
    @Override
    protected Version getEclipsePackageVersion(Map<String, String> parameters,
            ModelTransaction modelTransaction) {
        BundledDeliveryPackage bundledDeliveryPackage = BundledDeliveryPackageUtil
                .getDeliveryPackage(parameters.get(GUID),
                        parameters.get(VERSION));

        SoftwarePackVersion primaryVersion = NodeService
                .determineBestVersionOf(bundledDeliveryPackage.getPrimaryPackID(), null,
                        bundledDeliveryPackage, modelTransaction);

        SoftwarePackVersion eclipseVersion = NodeService
                .getRestrictedEclipseVersion(primaryVersion,
                        bundledDeliveryPackage, modelTransaction);
        if (eclipseVersion != null) {
            return eclipseVersion.getVersion();
        }
        return Version.parseVersion(parameters.get(E_VERSION));
    }

    /**
     * Yields an empty map unless a marketplace guid is present, so plain package requests carry no
     * metric or licensing properties.
     */
    @Override
    protected Map<String, String> getIUProperties(SecureCatalogNode node,
            Map<String, String> parameters, ModelTransaction modelTransaction) {
        Map<String, String> properties = new HashMap<String, String>();

        if (parameters.get("marketplace_guid") != null) {
            BundledDeliveryPackage bundledDeliveryPackage = BundledDeliveryPackageUtil
                    .getDeliveryPackage(parameters.get(GUID),
                            parameters.get(VERSION));

            SoftwarePackVersion version = NodeService.determineBestVersionOf(
                    bundledDeliveryPackage.getPrimaryPackID(), null,
                    bundledDeliveryPackage, modelTransaction);
            // When no best version is found the latest version of the primary pack is used; a
            // failure there is logged and leaves version null, which selects the default license
            // group below.
            try {
                if (version == null)
                    version = modelTransaction.getComposite(SoftwarePack.class,
                            bundledDeliveryPackage.getPrimaryPackID())
                            .getLatestVersion();
            } catch (Exception e) {
                DeliveryLog.io().log(
                        Level.WARNING,
                        "Error trying to get update site for package "
                                + bundledDeliveryPackage.getGUID(), e);
            }

            SecureCatalogSoftware software = NodeService
                    .getBundledSoftwareFor(node);
            properties.put("sdc.marketplace.metrics", "true");
            properties.put("marketplace.guid",
                    parameters.get("marketplace_guid"));
            // Exposed software keeps its own id; other software has its installable-unit id
            // converted to a metric id first, and that one id feeds software, software.marketplace
            // and reference.
            boolean packExposedSoftware = software.getType() == SecureCatalogSoftwareType.PACK_EXPOSED_SOFTWARE;
            properties.put(
                    "software.type",
                    packExposedSoftware ? "exposedsoftware"
                            : "thirdparty");
            String itemId = software.getId();
            if (!packExposedSoftware)
                itemId = MetricIDService.installableUnitIDToMetricID(itemId,
                        32);
            // The identifier is source, item id and marketplace guid joined with "::".
            properties.put("software.marketplace", MessageFormat.format(
                    "{0}::{1}::{2}", software.getSource(), itemId,
                    parameters.get("marketplace_guid")));
            properties.put("software", MessageFormat.format("{0}::{1}",
                    software.getSource(), itemId));
            properties.put("reference", itemId);
            String licensingGroup = version == null ? "SDC Eclipse License"
                    : version.getParameter("license.group");
            // An empty or missing license group is not written at all.
            if (licensingGroup != null && licensingGroup.length() > 0)
                properties.put("license.group", licensingGroup);
            // reference.version is written only when the node's parent matches the software type,
            // a pack version for exposed software and a library version otherwise.
            if (SecureCatalogSoftwareType.PACK_EXPOSED_SOFTWARE == software
                    .getType()) {
                Object parent = node.getParent();
                if (parent instanceof SoftwarePackVersion) {
                    SoftwarePackVersion packVersion = (SoftwarePackVersion) parent;
                    properties.put("reference.version", MessageFormat
                            .format("{0}::{1}", software.getSource(),
                                    packVersion.getVersion().toString()));
                }
            } else {
                Object parent = node.getParent();
                if (parent instanceof ThirdPartyLibraryVersion) {
                    ThirdPartyLibraryVersion libraryVersion = (ThirdPartyLibraryVersion) parent;
                    properties.put("reference.version", MessageFormat
                            .format("{0}::{1}", software.getSource(),
                                    libraryVersion.getVersion().toString()));
                }
            }
        }
        return properties;
    }
}
