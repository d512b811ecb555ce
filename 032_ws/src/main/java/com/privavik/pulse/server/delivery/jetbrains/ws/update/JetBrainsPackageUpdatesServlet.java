/*
 * Serves an IntelliJ-style update feed for a delivery package. The request path names a package
 * and the client's version, and the response is a JetBrainsProducts document with one product, one
 * channel and one build. doGet loads the package, its last secondary pack version and the
 * promotion matching the current package version inside a ModelTransaction. getProductsModel then
 * decides whether a patch applies by reading a stored diff file for the exact client version. If
 * no stored diff matches, a background job is scheduled and the build reports no update. The XML
 * is gzip-compressed above 1024 bytes, and any failure ends as HTTP 500.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiff;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageDiffHelper;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageSoftwareDiff;
import com.privavik.pulse.server.delivery.jetbrains.ws.promote.diff.JetbrainsPackageVersionDiff;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.model.JetBrainsProduct;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.model.JetBrainsProducts;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.model.JetBrainsUpdateChannel;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.model.JetBrainsUpdateChannelBuild;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.model.JetBrainsUpdateChannelBuildButton;
import com.privavik.pulse.server.delivery.jetbrains.ws.update.model.JetBrainsUpdatePatch;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Version;

public class JetBrainsPackageUpdatesServlet extends HttpServlet {

    private static final long serialVersionUID = 4589305627866152189L;

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // POST requests get exactly the GET handling.
        doGet(req, resp);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        // pathInfo format is "/&lt;packageId&gt;/&lt;intellijVersion&gt;"

        // check format
        if (pathInfo == null || pathInfo.length() < 2) {
            // null or empty
            resp.setStatus(404);
            return;
        }

        // Drops the trailing slash so "/pkg/1.2.3/" parses like "/pkg/1.2.3".
        if (pathInfo.endsWith("/")) {
            // remove final slash
            pathInfo = pathInfo.substring(0, pathInfo.length() - 1);
        }

        // The search starts at index 1 to skip the leading slash. For "/pkg/1.2.3" the slash is at
        // 4, giving packageId "pkg" and version "1.2.3". "/pkg" has no second slash and gets 404.
        // Everything after the second slash, further slashes included, becomes the version.
        int slash = pathInfo.indexOf('/', 1);
        if (slash == -1) {
            // only one slash
            resp.setStatus(404);
            return;
        }

        String packageId = pathInfo.substring(1, slash);
        String version = pathInfo.substring(slash + 1);

        JetBrainsProducts result = null;
        // Every exception inside this block is caught by the outer handler and answered with
        // status 500. That includes version parse errors and the ServletException from
        // marshalling.
        try {
            // load delivery package
            ModelTransaction xact = new ModelTransaction();
            try {
                // The versioned model and the bundled package are both looked up by the same id
                // taken from the path.
                DeliveryPackage pack = xact.getVersioned(DeliveryPackage.class,
                        packageId);
                BundledDeliveryPackage bdp = BundledDeliveryPackageUtil
                        .getDeliveryPackage(packageId);
                // Because the client version is parsed here, a malformed version ends in the 500
                // branch.
                Version clientVersion = Version.parseVersion(version);

                // The last element of the secondary pack set and the id of its last version pick
                // the software pack version the feed describes.
                DeliveryPackageReferencedPack primarySecondPack = pack
                        .getSecondaryPacks().last();

                SoftwarePackVersion packVersion = getPackVersion(
                        xact,
                        primarySecondPack.getId(),
                        Version.parseVersion(primarySecondPack.getVersions()
                                .getVersions().last().getId()));

                // This is the promotion whose VC version equals the bundled package's current
                // version, or null if there is none.
                PackagePromotion promotion = getLatestPackagePromotion(bdp,
                        xact);
                // True only when a promotion exists and the server's package version is strictly
                // higher than the client's. Equal or older clients get "No Update available".
                boolean isPackagesVersionDiffFound = promotion != null && Version.parseVersion(
                        bdp.getPackageVersion()).compareTo(clientVersion) > 0;

                // generate JetBrains xml
                result = getProductsModel(pack, packVersion, promotion,
                        version, clientVersion, isPackagesVersionDiffFound);

                try {
                    // marshal result and upload to client, GZIP compressed when large
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    this.marshalUTF8(result,
                            new OutputStreamWriter(output, "UTF-8"));
                    byte[] buffer = output.toByteArray();

                    // Only bodies over 1024 bytes are compressed. The custom GZIP-Compressed
                    // header is set before anything is written, which signals the client to
                    // inflate the body.
                    boolean gzip = (buffer.length > 1024);

                    if (gzip) {
                        resp.setHeader("GZIP-Compressed", "true");
                        ByteArrayOutputStream zipOutput = new ByteArrayOutputStream();
                        OutputStream gzipOutput = new GZIPOutputStream(zipOutput);
                        gzipOutput.write(buffer);
                        // Closing the gzip stream writes the trailer, so the compressed bytes are
                        // read only after close.
                        gzipOutput.close();
                        buffer = zipOutput.toByteArray();
                    }

                    // The content length is that of the bytes actually sent, compressed or not.
                    resp.setContentLength(buffer.length);
                    resp.setContentType("text/xml");

                    resp.setHeader("sdc-response", "true");
                    ServletOutputStream out = resp.getOutputStream();
                    out.write(buffer);
                    out.close();
                } catch (DeliverySerializationException e) {
                    Logger.getLogger(getClass().getName()).log(
                            Level.WARNING,
                            "Error marshalling response "
                                    + resp.getClass().getSimpleName(), e);
                    throw new ServletException(e);
                }
            } finally {
                // Unlock runs after success and after any exception from the block above.
                xact.unlock();
            }
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.INFO,
                    "Can not get intellij updates for " + pathInfo, e);
            resp.setStatus(500);
        }

    }

    /**
     * Returns the version of the software pack that compares equal to packVersion. Returns null if
     * the pack or that version is absent. Lookup failures are rethrown unchecked, so doGet answers
     * 500.
     */
    private SoftwarePackVersion getPackVersion(ModelTransaction xact,
            String id, Version packVersion) {
        SoftwarePackVersion result = null;
        try {
            SoftwarePack swPack = xact.getComposite(SoftwarePack.class, id);
            if (swPack != null) {
                for (SoftwarePackVersion pv : swPack.getVersions()) {
                    if (packVersion.compareTo(pv.getVersion()) == 0) {
                        result = pv;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Marshal the object to the given output stream. The given writer should be
     * a UTF-8 writer.
     */
    protected void marshalUTF8(Object obj, Writer w)
            throws DeliverySerializationException,
            UnsupportedEncodingException {
        // Checked serialization errors and runtime errors are both logged at SEVERE with the
        // object's class name and then rethrown unchanged, so the caller still sees the failure.
        try {
            DeliveryMarshaller.getInstance().marshalToUTF8Writer(obj, w);
        } catch (DeliverySerializationException e) {
            DeliveryLog.io().log(
                    Level.SEVERE,
                    "Unable to serialize response to client for "
                            + obj.getClass().getName(), e);
            throw e;
        } catch (RuntimeException e) {
            DeliveryLog.io().log(
                    Level.SEVERE,
                    "Unable to serialize response to client for "
                            + obj.getClass().getName(), e);
            throw e;
        }
    }

    private JetBrainsProducts getProductsModel(DeliveryPackage pack,
            SoftwarePackVersion packVersion,
            PackagePromotion latestPromotion, String version,
            Version clientVersion, boolean isVersionDiffFound) {

        // Picks the component whose id is the last required component of the last secondary pack.
        // Its build version and product code feed the build numbers, the patch file name and the
        // product code.
        SoftwarePackVersionComponent spcA = packVersion.getComponentByID(pack
                .getSecondaryPacks().last().getRequirements().getComponents()
                .last().getId());

        Version jVersion = JetbrainsPackageDiffHelper
                .getJetbrainsBuildVersion(spcA);

        // generate model
        JetBrainsProducts products = new JetBrainsProducts();
        products.setProducts(new ArrayList<JetBrainsProduct>());

        JetBrainsProduct product = new JetBrainsProduct();
        product.setCodes(new HashSet<String>());
        product.getCodes().add(JetbrainsPackageDiffHelper.getProductCode(spcA));
        product.setName(packVersion.getBranding().getTitle());

        product.setChannels(new HashSet<JetBrainsUpdateChannel>());

        JetBrainsUpdateChannel channel = new JetBrainsUpdateChannel();
        channel.setId(packVersion.getId());
        // A pack titled T at version 7.1.0 gets the channel name "T 7".
        channel.setName(MessageFormat.format("{0} {1}", packVersion
                .getBranding().getTitle(), String.valueOf(packVersion
                .getVersion().getMajor())));
        channel.setStatus("release");
        // Channel URL and feedback both point to the portal page /p/<packageId>/<short title>/.
        channel.setUrl(DeliveryURLService
                .getURLTo(WSType.PORTALEND, MessageFormat
                        .format("/p/{0}/{1}/", pack.getId(), pack.getBranding()
                                .getActiveShortTitle())));
        channel.setFeedback(DeliveryURLService
                .getURLTo(WSType.PORTALEND, MessageFormat
                        .format("/p/{0}/{1}/", pack.getId(), pack.getBranding()
                                .getActiveShortTitle())));

        JetBrainsUpdateChannelBuild build = new JetBrainsUpdateChannelBuild();
        JetbrainsPackageDiff jpDiff = null;
        JetbrainsPackageVersionDiff diffDiff = null;
        // A stored diff is sought only when the server is ahead of the client. isVersionDiffFound
        // is then narrowed to whether that diff has an entry for the exact client version.
        if (isVersionDiffFound) {
            // check patch
            File promotionsBaseDir = JetbrainsPackageDiffHelper
                    .getBasePromotionDir(latestPromotion.getPackageID());
            File versionDir = new File(promotionsBaseDir,
                    latestPromotion.getPackageVCVersion());
            // The diff file sits in the promotion's version directory, which is named with the
            // full VC version string.
            File packageDiffXml = new File(versionDir,
                    "jetbrains-package-diff.xml");
            if (packageDiffXml.exists()) {
                try {

                    jpDiff = DeliveryMarshaller.getInstance()
                            .unmarshalFromFile(JetbrainsPackageDiff.class,
                                    packageDiffXml, false);
                } catch (Exception ex) {
                    // An unreadable diff file is logged, and the method goes on as if no file
                    // existed.
                    Logger.getLogger(getClass().getName()).log(
                            Level.SEVERE,
                            "Can not unmarshall diff model",
                            ex);

                }
            }

            if (jpDiff != null) {
                // find the diff for the client version

                for (JetbrainsPackageVersionDiff pvd : jpDiff.getDifferences()) {
                    // Matches exactly, so a client at 1.2.0 does not use a diff stored for 1.2.1.
                    if (clientVersion.compareTo(pvd.getVersion()) == 0) {
                        diffDiff = pvd;
                        break;
                    }
                }

                isVersionDiffFound = (diffDiff != null);

            } else {
                isVersionDiffFound = false;
            }

            // Without a matching diff this response reports no update, and a job for the promoted
            // version and this client version is scheduled to run in the background.
            if (!isVersionDiffFound) {
                // create patch in background for package
                new JetbrainsCreatePatchForPackageDiffJob(
                        pack,
                        Version.parseVersion(latestPromotion
                                .getPackageVCVersion()), clientVersion)
                        .schedule();
            }
        }

        channel.setMajorVersion(packVersion.getVersion().getMajor());

        // With a patch, the build minor and the pack micro each go up by one. Build 2.3 and pack
        // 5.1.0 give number 2.4 and version 5.1.1, which matches the to-version in
        // getPachFileName.
        if (isVersionDiffFound) {
            // include patch
            build.setNumber(MessageFormat.format("{0}.{1}",
                    String.valueOf(jVersion.getMajor()),
                    String.valueOf(jVersion.getMinor() + 1)));
            build.setVersion(Version.parseVersion(MessageFormat.format(
                    "{0}.{1}.{2}",
                    String.valueOf(packVersion.getVersion().getMajor()),
                    String.valueOf(packVersion.getVersion().getMinor()),
                    String.valueOf(packVersion.getVersion().getMicro() + 1))));
        } else {
            // no patch found, so delivery package will be without patch
            build.setNumber(MessageFormat.format("{0}.{1}",
                    String.valueOf(jVersion.getMajor()),
                    String.valueOf(jVersion.getMinor())));
            // Without a patch, the current values are reported unchanged, e.g. 2.3 and 5.1.0.
            build.setVersion(Version.parseVersion(MessageFormat.format(
                    "{0}.{1}.{2}",
                    String.valueOf(packVersion.getVersion().getMajor()),
                    String.valueOf(packVersion.getVersion().getMinor()),
                    String.valueOf(packVersion.getVersion().getMicro()))));
        }
        // The release date is set only when a matching promotion exists.
        if (latestPromotion != null) {
            build.setReleaseDate(latestPromotion.getPromotionFinishedAt());
        }

        // buttons
        build.setButtons(new ArrayList<JetBrainsUpdateChannelBuildButton>());
        JetBrainsUpdateChannelBuildButton button = new JetBrainsUpdateChannelBuildButton();
        button.setDownload(true);
        button.setName("Download");
        // The link carries the client's raw version string from the request path, not the parsed
        // Version.
        button.setUrl(DeliveryURLService.getURLTo(WSType.WSEND,
                MessageFormat.format("intellij/updates/{0}/{1}",
                        pack.getId(), version)));
        build.getButtons().add(button);

        if (isVersionDiffFound) {
            // patch for client (current version)
            JetBrainsUpdatePatch patch = new JetBrainsUpdatePatch();
            // The patch is declared from the current build major.minor, e.g. 2.3. Its size is the
            // rounded megabytes of the first existing target patch file, or 0 if there is none.
            patch.setFrom(MessageFormat.format("{0}.{1}",
                    String.valueOf(jVersion.getMajor()),
                    String.valueOf(jVersion.getMinor())));
            patch.setSize((int) JetbrainsPackageDiffHelper
                    .getPackagePatchSize(latestPromotion, spcA));
            build.setPatches(new ArrayList<JetBrainsUpdatePatch>());
            build.getPatches().add(patch);

            StringBuilder bldMsg = new StringBuilder();
            boolean isDiffBasedOnUpdates = isDiffWithUpdates(diffDiff);
            // Lists the software changes. The loop stops after the sixth item, and "and more..." is
            // appended when further items remain.
            if (isDiffBasedOnUpdates) {

                bldMsg.append("<p>Changes:</p>");
                bldMsg.append("<ul>");
                int i = 0;
                for (JetbrainsPackageSoftwareDiff spsd : diffDiff
                        .getSoftwareDiff()) {
                    bldMsg.append("<li>");
                    bldMsg.append(MessageFormat.format("{0} of {1}", spsd
                            .getOperation().getDescription(), spsd
                            .getSoftwareName()));
                    bldMsg.append("</li>");
                    i++;

                    // With 8 items, i is 6 after the sixth item and 6 < 8, so "and more..." is
                    // added. With exactly 6 items, 6 < 6 fails and all six are listed.
                    if (i > 5 && i < diffDiff.getSoftwareDiff().size()) {
                        bldMsg.append("<li>");
                        bldMsg.append("and more...");
                        bldMsg.append("</li>");
                        break;
                    }
                }
                bldMsg.append("</ul>");

            }

            // A diff whose software list is null or empty is shown as a metadata-only change.
            if (!isDiffBasedOnUpdates) {
                bldMsg.append("<ul>");
                bldMsg.append("<li>Package Metadata Changes</li>");
                bldMsg.append("</ul>");
            }

            build.setMessage(bldMsg.toString());
        } else {
            // Also shown when the stored diff was missing and a background patch job was scheduled
            // instead.
            build.setMessage("No Update available");
        }

        channel.setBuild(build);

        product.getChannels().add(channel);

        products.getProducts().add(product);
        return products;
    }

    /**
     * Is diff is based on updates
     */
    protected boolean isDiffWithUpdates(JetbrainsPackageVersionDiff pvd) {
        // True only for a non-null diff with a non-null, non-empty software list. The
        // short-circuit keeps getSoftwareDiff from being called on null.
        boolean isVersionDiffFound = (pvd != null);

        isVersionDiffFound = isVersionDiffFound && pvd.getSoftwareDiff() != null
                && !pvd.getSoftwareDiff().isEmpty();

        return isVersionDiffFound;
    }

    /**
     * Get latest promotion for the package
     */
    private PackagePromotion getLatestPackagePromotion(BundledDeliveryPackage bdp,
            ModelTransaction xact) {
        PackagePromotion result = null;
        try {
            // Returns the first promotion whose package id equals the GUID and whose VC version
            // compares equal to the bundled package's version. OSGi parsing treats missing parts
            // as 0, so "3.0" matches 3.0.0.
            Version curPackageVersion = Version.parseVersion(bdp
                    .getPackageVersion());
            Version promotedPackageVersion;
            for (PackagePromotion pp : xact
                    .getPackagePromotionsFor(bdp.getGUID())) {
                if (bdp.getGUID().equals(pp.getPackageID())) {
                    // same package
                    promotedPackageVersion = Version.parseVersion(pp
                            .getPackageVCVersion());
                    if (curPackageVersion.compareTo(promotedPackageVersion) == 0) {
                        result = pp;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Parse and lookup errors are rethrown unchecked and reach doGet's 500 handler.
            throw new RuntimeException(e);
        }

        return result;
    }

}
