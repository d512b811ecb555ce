/*
 * Handles an administrative web request that turns a finished upload into an imported third-party
 * library version. It first works out a per-version target directory under the data directory
 * system property and checks that the upload is finalized and present. It then unzips the upload
 * into a sibling ".incoming" directory, loads that directory as a p2 metadata repository and
 * checks that every exposed IU is in it. Next it mirrors the content into the target while a model
 * transaction is held, and writes third-party.xml. Follow-up steps publish the shared site, send
 * an alert, and either schedule signing or optimize the site. Most failures come back as an ERROR
 * status in the response rather than as an exception, and the upload and extraction directory are
 * removed in a finally block on every path.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.admin.LibraryServices;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeDeliveryRuntimePlugins;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportResponse;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.admin.AdminLoginService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;
import com.privavik.pulse.server.delivery.ws.library.CreateThirdPartyLibrarySoftware;
import com.privavik.pulse.server.delivery.ws.library.VerifyLibrarySigningJob;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.optimizer.DeliverySiteOptimizer;
import com.privavik.pulse.server.delivery.ws.promote.DetermineImpactedPackagesJob;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Service for finalizing a library version import; the request carries the version metadata and
 * the identifier of an already uploaded zip.
 */
public class APIFinalizeLibraryVersionImportService
        extends
        AuthenticatedAdminWebService<APIFinalizeLibraryVersionImportRequest, APIFinalizeLibraryVersionImportResponse> {

    private static final long serialVersionUID = 9157381010326713173L;

    /**
     * Hands the request type to the generic authenticated base class.
     */
    public APIFinalizeLibraryVersionImportService() {
        super(APIFinalizeLibraryVersionImportRequest.class);
    }

    /**
     * Failures before and during mirroring return at once with an ERROR status. Later steps only
     * lower the result: an impacted-packages failure gives WARNING, and a software-creation
     * failure gives ERROR. Because ERROR is assigned last it wins when both fail.
     */
    @Override
    protected APIFinalizeLibraryVersionImportResponse invokeAuthenticated(
            APIFinalizeLibraryVersionImportRequest req)
            throws Exception {

        // Calculate target location
        ThirdPartyLibraryVersion version = req.getVersionToImport();
        // A null result means only that the data directory property is unset. An id or version
        // that resolves outside the third-party root makes getLibraryTarget throw
        // IllegalArgumentException, and that exception leaves this method rather than becoming a
        // status.
        File target = getLibraryTarget(version);
        if (target == null) {
            APIFinalizeLibraryVersionImportResponse response = new APIFinalizeLibraryVersionImportResponse();
            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Importing library failed; library data directory is not configured for "
                            + req.getVersionToImport()));
            DeliveryLog.io().log(Level.WARNING, "Importing library failed due to unconfigured data directory");
            return response;
        }

        // Get the file
        UploadedFileIdentifier uploadedFileId = req.getUploadIdentifier();
        DeliveryLog.io().log(Level.INFO,
                "Importing library: " + req.getVersionToImport() + " using " + uploadedFileId);

        // Make sure we're done uploading
        if (!uploadedFileId.isFinalized()) {
            // The exception is built only so it can travel as the cause of the ERROR status;
            // nothing throws it. A null upload identifier would fail with a NullPointerException
            // at the isFinalized call just above.
            IllegalStateException ise = new IllegalStateException("Uploaded file has not been finalized");
            ise.fillInStackTrace();
            APIFinalizeLibraryVersionImportResponse response = new APIFinalizeLibraryVersionImportResponse();
            response.setStatus(
                    new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                            "Uploaded file is still being uploaded for file identifier "
                                    + uploadedFileId,
                            ise));
            DeliveryLog.io().log(Level.WARNING, "Importing library failed due to unfinalized file identifier");
            return response;
        }

        // Locate it in our registry
        File f = FileUploadRegistry.getLocationFor(uploadedFileId);
        // The registry maps the identifier to a file path; the file may be gone even though the
        // identifier is finalized.
        if (!f.exists()) {
            FileNotFoundException e = new FileNotFoundException("Could not find " + f.getAbsolutePath());
            e.fillInStackTrace();
            APIFinalizeLibraryVersionImportResponse response = new APIFinalizeLibraryVersionImportResponse();
            response.setStatus(
                    new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                            "No uploaded file exists for file identifier " + uploadedFileId,
                            e));
            DeliveryLog.io().log(Level.WARNING,
                    "Importing library failed due to missing uploaded file for " + uploadedFileId);
            return response;
        }

        DeliveryLog.io().log(Level.INFO,
                "Extracting uploaded library contents for " + req.getVersionToImport() + " from "
                        + f.getAbsolutePath());

        // Extract it
        File extractedDir = new File(target.getParentFile(), target.getName() + ".incoming");

        // The caller's importedFrom set is kept here because it is replaced by the extraction URI
        // before mirroring. It is put back only if control gets past the outer try, so an early
        // return from the mirror failure leaves the version pointing at the deleted temporary
        // directory.
        SortedSet<URIValue> importedFrom = version.getImportedFrom();
        // The finally block of this outer try runs on every early return inside it, so the
        // temporary directory and the upload are always cleaned up.
        try {
            try {
                // unzipArchive deletes the zip in its own finally block, so the later f.delete()
                // usually finds nothing and just returns false.
                unzipArchive(extractedDir, f);
            } catch (Exception e) {
                APIFinalizeLibraryVersionImportResponse response = new APIFinalizeLibraryVersionImportResponse();
                response.setStatus(
                        new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                                "Importing library failed due to error extracting uploaded zip file for "
                                        + req.getVersionToImport(),
                                e));
                DeliveryLog.io().log(Level.WARNING,
                        "Importing library failed due to error extracting uploaded zip file for "
                                + req.getVersionToImport(),
                        e);
                return response;
            }

            // Make certain the exposed IUs exist
            Set<String> missingIds = new TreeSet<String>();
            try {
                // The extracted directory must itself load as a p2 metadata repository; any load
                // or query exception becomes an ERROR about reading the site contents.
                IMetadataRepository repo = P2Provider
                        .service(IMetadataRepositoryManager.class)
                        .loadRepository(extractedDir.toURI(), new NullProgressMonitor());
                // Every exposed IU is checked, not just the first, so one response can list all
                // missing ids. The TreeSet sorts them: missing ids "b" and "a" are reported as [a,
                // b].
                for (ExposedIU exposed : version.getExposed()) {
                    if (repo.query(QueryUtil.createIUQuery(exposed.getInstallableUnitId()), new NullProgressMonitor())
                            .isEmpty()) {
                        missingIds.add(exposed.getInstallableUnitId());
                    }
                }
            } catch (Exception e) {
                APIFinalizeLibraryVersionImportResponse response = new APIFinalizeLibraryVersionImportResponse();
                response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        "Importing library failed due to error reading site contents for " + req.getVersionToImport(),
                        e));
                DeliveryLog.io().log(Level.WARNING,
                        "Importing library failed due to error reading site contents for " + req.getVersionToImport(),
                        e);
                return response;
            }
            // Reached only when the repository loaded; an empty exposed list always passes.
            if (!missingIds.isEmpty()) {
                APIFinalizeLibraryVersionImportResponse response = new APIFinalizeLibraryVersionImportResponse();
                response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        "Importing library " + req.getVersionToImport()
                                + " failed; missing the following exposed IUs: " + missingIds));
                DeliveryLog.io().log(Level.WARNING,
                        "Importing library failed; missing the following IUs: " + missingIds);
                return response;
            }

            // build the from string
            version.setImportedFrom(new TreeSet<URIValue>());
            // The mirror source becomes only the local extraction directory, as an unencoded URI
            // string, not the library's original import locations.
            version.getImportedFrom().add(new URIValue(URIUtil.toUnencodedString(extractedDir.toURI())));

            // Mirror it
            ModelTransaction tx = ModelService.getInstance().beginTransaction();
            // The transaction gives a consistent read of the runtime's plugin exclude and loosen
            // lists. It is unlocked in the finally block whether mirroring succeeds or fails.
            try {
                ServerRuntimeDeliveryRuntimePlugins delivery = tx.getImmutable(ServerRuntime.class, null)
                        .getDeliveryRuntimePlugins();
                // Mirrors the version's content into the per-version target directory, dropping or
                // loosening plugins as the runtime configuration lists them.
                LibraryServices.getInstance().mirrorLibraryVersion(version, null, target, null,
                        delivery.getPluginsToExclude(), delivery.getPluginsToLoosen(), new NullProgressMonitor());
            } catch (Exception e) {
                APIFinalizeLibraryVersionImportResponse response = new APIFinalizeLibraryVersionImportResponse();
                response.setStatus(
                        new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                                "Importing library failed due to error mirroring site contents for "
                                        + req.getVersionToImport(),
                                e));
                DeliveryLog.io().log(Level.WARNING,
                        "Importing library failed due to error mirroring site contents for " + req.getVersionToImport(),
                        e);
                return response;
            } finally {
                tx.unlock();
            }
        } finally {
            // Cleanup the uploaded file and our temp directory
            if (extractedDir != null) {
                PlatformServices.getInstance().deleteAll(extractedDir, new NullProgressMonitor());
            }
            f.delete();
        }

        // Putting the original sources back before marshaling means third-party.xml records where
        // the library came from, not the temporary directory.
        version.setImportedFrom(importedFrom);

        // Write marker file
        DeliveryMarshaller.getInstance().marshalToFile(version, new File(target, "third-party.xml")); //$NON-NLS-1$

        // From here on nothing returns early; each later failure only changes resultStatus or is
        // logged.
        DeliveryLog.io().log(Level.INFO,
                "Finished extract of library contents for " + req.getVersionToImport() + " to "
                        + target.getAbsolutePath());

        // Create third party software node
        IStatus resultStatus = Status.OK_STATUS;
        // Runs with a fresh, separately built ModelTransaction rather than one obtained from
        // ModelService.
        try {
            new DetermineImpactedPackagesJob(version, new ModelTransaction()).doRun();
        } catch (Exception e) {
            resultStatus = new Status(IStatus.WARNING, Activator.PLUGIN_ID,
                    "Unable to determine impacted packages for library " + req.getVersionToImport(), e);
            DeliveryLog.io().log(Level.WARNING, "Unable to determine impacted packages for library "
                    + req.getVersionToImport(), e);
        }
        // Runs even if the impacted-packages step failed; its failure replaces any earlier WARNING
        // with ERROR.
        try {
            new CreateThirdPartyLibrarySoftware(version, null).createLibrarySoftware();

        } catch (Exception e) {
            resultStatus = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Unable to create library software for " + req.getVersionToImport(), e);
            DeliveryLog.io().log(Level.WARNING, "Unable to create library software for "
                    + req.getVersionToImport(), e);
        }

        // Finalize it

        DeliveryLog.io().log(Level.INFO, "Finalizing import of library " + req.getVersionToImport());

        // publish shared site
        new ScanAndPublishJob(null, new String[] { "third-party", "metavc" }).schedule(); //$NON-NLS-1$ //$NON-NLS-2$

        // Send back resulting status
        APIFinalizeLibraryVersionImportResponse response = new APIFinalizeLibraryVersionImportResponse();
        // The publish job has only been scheduled, so the response can come back before the shared
        // site is republished.
        response.setStatus(resultStatus);
        DeliveryLog.io().log(Level.INFO, "Successfully imported library " + version + " from " + uploadedFileId);

        // Create an alert
        StringBuffer alert = new StringBuffer();
        // With title "Foo", version "1.0" and user "admin", the text is "Library [Foo 1.0] has
        // been imported by user [ admin ]".
        alert.append("Library ["); //$NON-NLS-1$
        alert.append(version.getTitle()).append(" ").append(version.getVersion()); //$NON-NLS-1$
        alert.append("] has been imported"); //$NON-NLS-1$
        alert.append(" by user [ ").append(req.getAuthentication().getUser()).append(" ]"); //$NON-NLS-1$ //$NON-NLS-2$
        sendInstallAlert(alert.toString());

        // Kick off jar signing (or just optimize the site if not configured) ...
        ModelTransaction tx = ModelService.getInstance().beginTransaction();
        // A second, independent transaction used only to read the signing configuration; it is
        // unlocked even if optimizing throws.
        try {
            File site = new File(target, "site"); //$NON-NLS-1$
            // staging and site refer to the same directory.
            File staging = site;
            // When the mirror produced no site directory, neither signing nor optimizing happens
            // and signingScheduled is never set in the response.
            if (staging.exists()) {
                ServerRuntime serverRuntime = tx.getImmutable(ServerRuntime.class, null);
                // With a keystore, signing runs later as a job started after a 500 ms delay, and
                // the response reports it as scheduled only. Without one, the site is optimized
                // synchronously before returning.
                if (serverRuntime != null && serverRuntime.hasSigningKeystore()) {
                    // schedule operation WITHOUT waiting for confirmation at
                    // this point
                    VerifyLibrarySigningJob signingJob = new VerifyLibrarySigningJob(version, site,
                            serverRuntime.getSigningKeystore());
                    signingJob.schedule(500);
                    response.setSigningScheduled(true);
                } else {
                    DeliverySiteOptimizer.getInstance().optimizeSitesNow(site);
                    response.setSigningScheduled(false);
                }
            }
        } finally {
            tx.unlock();
        }

        return response;
    }

    /**
     * Expands every entry of zipPath under targetDir and always closes and deletes the zip
     * afterward, even when extraction throws.
     */
    private void unzipArchive(File targetDir, File zipPath) throws FileNotFoundException, IOException {
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath));
        try {
            // The trailing separator stops a sibling with the same prefix from matching: with root
            // "/d/x.incoming", the path "/d/x.incoming2/a" is rejected.
            String targetRoot = targetDir.getCanonicalPath() + File.separator;
            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null) {
                File outpath = new File(targetDir, entry.getName());
                // Reject entries that would resolve outside the target directory
                String outCanonical = outpath.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry such as "../evil" fails the
                // prefix test. An entry that resolves exactly to targetDir is let through by the
                // equals check.
                if (!outCanonical.startsWith(targetRoot) && !outCanonical.equals(targetDir.getCanonicalPath())) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // Directory entries only create folders; the archive does not have to contain
                    // them, because file entries create their parents below.
                    outpath.mkdirs();
                    continue;
                }

                // Make certain directory exists
                File dir = outpath.getParentFile();
                // outpath lies under targetDir, so its parent is never null here.
                dir.mkdirs();

                // Write file out
                OutputStream out = new BufferedOutputStream(new FileOutputStream(outpath));
                // The output is closed before the next entry is read, so one failing entry leaves
                // no open handle behind.
                try {
                    StreamServices.copy(zin, out);
                } finally {
                    out.close();
                }
                // Carries the archived modification time over to the extracted file.
                outpath.setLastModified(entry.getTime());
            }
        } finally {
            zin.close();
            zipPath.delete();
        }
    }

    /**
     * Publishes a one-off INFO alert with a fresh id; start and stop times are taken back to back,
     * so the alert marks an instant rather than a span.
     */
    protected void sendInstallAlert(String comments) {

        Alert alert = new Alert();

        alert.setId(Alert.assignNextID());
        alert.setStartedAt(System.currentTimeMillis());
        alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, comments));
        alert.setStoppedAt(System.currentTimeMillis());

        AlertEvent dlEvent = new AlertEvent();
        dlEvent.setAlert(alert);
        EventsService.getInstance().publish(dlEvent);

    }

    /**
     * With root "/srv/data", id "lib" and version "1.0", the target is
     * /srv/data/third-party/lib/1.0. An id containing ".." that climbs out of third-party throws
     * instead.
     */
    private static File getLibraryTarget(ThirdPartyLibraryVersion version) {
        String root = System.getProperty("com.privavik.pulse.server.delivery.data.dir"); //$NON-NLS-1$
        if (root == null) {
            Logger.getLogger(AdminLoginService.class.getName()).log(Level.WARNING,
                    "com.privavik.pulse.server.delivery.data.dir must be correctly configured."); //$NON-NLS-1$
            return null;
        }
        File base = new File(root, "third-party"); //$NON-NLS-1$
        File target = new File(root, "third-party/" + version.getId() + "/" + version.getVersion()); //$NON-NLS-1$ //$NON-NLS-2$
        if (!isWithin(base, target)) {
            throw new IllegalArgumentException("Invalid library location for " + version.getId() + " " //$NON-NLS-1$
                    + version.getVersion());
        }
        return target;
    }

    /**
     * Compares canonical paths, with a separator appended to the base, so base itself is not
     * counted as within. An IOException while resolving paths counts as outside, which makes
     * getLibraryTarget throw.
     */
    private static boolean isWithin(File base, File candidate) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return candidate.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Access is granted or denied by the key's API-usage restriction for this request.
     */
    @Override
    protected ClientAuthorization getAuthorization(APIFinalizeLibraryVersionImportRequest request,
            AuthenticationKey key) {
        return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request);
    }
}
