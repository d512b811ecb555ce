/*
 * Runs a background update check that posts a summary of the locally held package metadata to the
 * updates server and applies the reply to the metadata directory on disk. checkConnectivity
 * records the attempt, calls syncLatestPromotion, and turns any failure into an IStatus whose code
 * (407, 404, 503, 408 or the extract-failure code) callers can test. syncLatestPromotion first
 * probes proxy authentication with HEAD requests, then posts file checksums and system details. It
 * handles the response code by copying files forward, unpacking a zip of new files, or throwing.
 * The PackageSyncResponse it builds is kept in a field for getSyncResponse.
 */
package com.privavik.intellij.runtime.sync;

import com.privavik.intellij.runtime.ConfigurationVersion;
import com.privavik.intellij.runtime.DeliveryIntellijUpdateServices;
import com.privavik.intellij.runtime.net.HttpMethod;
import com.privavik.intellij.runtime.net.TransportRequest;
import com.privavik.intellij.runtime.net.TransportResponse;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class SyncPackageWorkJob extends ConnectivityWorkJob {
    /**
     * Status code given to every failure raised through wrapWriteException, so callers can tell
     * disk-write and unpack problems apart from network ones.
     */
    public static final int EXTRACT_FAILURE_CODE = 52341;
    /**
     * Upper bound on HEAD probes made before the metadata POST.
     */
    private static final int MAX_AUTHENTICATION_ATTEMPTS = 3;

    /**
     * Assigned only when syncLatestPromotion returns normally, so after a failed run it still
     * holds the previous run's result, or null if none succeeded.
     */
    private PackageSyncResponse syncResponse;
    /**
     * When non-null, the sync targets the current directory instead of the latest one and sends no
     * checksums; the value is also sent as the request-version line.
     */
    private String requestCurrentVersion;
    protected URI updatesURI;

    public SyncPackageWorkJob(URI updatesURI) {
        super("Updating package metadata");
        // A system job is hidden from the normal progress UI, which suits a background check.
        this.setSystem(true);
        this.updatesURI = updatesURI;
    }

    public void setRequestCurrentVersion(String requestCurrentVersion) {
        this.requestCurrentVersion = requestCurrentVersion;
    }

    @Override
    protected IStatus checkConnectivity(IProgressMonitor monitor) {
        try {
            DeliveryIntellijUpdateServices contentServices = DeliveryIntellijUpdateServices.getInstance();
            BundledDeliveryPackage current = contentServices.getDeliveryPackage(ConfigurationVersion.CURRENT);

            // The attempt is recorded before the network work, so it is stored even when the sync
            // throws; the success preference below is only reached if it returns normally.
            contentServices.updateLastUpdateAttemptPreference(current);

            syncResponse = syncLatestPromotion(SubMonitor.convert(monitor));

            contentServices.updateLastSuccessfulUpdateCheckPreference(current);


            return Status.OK_STATUS;
        } catch (CoreException ce) {
            return ce.getStatus();
        } catch (Throwable t) {
            // ConnectivityCheck classifies the throwable, and the first match decides the status
            // code: 407 for proxy auth, 404 for a missing package, 503 for a busy server.
            if (ConnectivityCheck.isProxyAuthException(t)) {
                return new Status(IStatus.ERROR, "com.privavik.sdc.runtime", 407, "Proxy authentication required", null);
            }

            if(ConnectivityCheck.isFileNotFoundException(t)) {
                IStatus status = new Status(IStatus.ERROR, "com.privavik.sdc.runtime", 404, "This package is not available on the server; check if the package has been promoted. Update checks will use local metadata until the package becomes available on the server.", null);
                Logger.getLogger(getClass().getName()).log(Level.INFO, status.getMessage(), status.getException());
                return status;
            }

            if(ConnectivityCheck.isServerBusyException(t)) {
                IStatus status = new Status(IStatus.ERROR, "com.privavik.sdc.runtime", 503, "The updates server is very busy right now; updates will be checked later in the background", null);
                Logger.getLogger(getClass().getName()).log(Level.INFO, status.getMessage(), status.getException());
                return status;
            }

            // NullPointerException and IllegalStateException are reported with code 503, like a
            // busy server, but keep the throwable so the details reach the log.
            if (t instanceof NullPointerException) {
                IStatus status = new Status(IStatus.ERROR, "com.privavik.sdc.runtime", 503, "An unexpected error occurred while checking for updates; check Error Log for details", t);
                Logger.getLogger(getClass().getName()).log(Level.INFO, status.getMessage(), status.getException());
                return status;
            }

            if(t instanceof IllegalStateException) {
                IStatus status = new Status(IStatus.ERROR, "com.privavik.sdc.runtime", 503, "An unexpected error occurred while checking for updates; check Error Log for details", t);
                Logger.getLogger(getClass().getName()).log(Level.INFO, status.getMessage(), status.getException());
                return status;
            }

            // Any other failure, including the IOException built for a non-OK transport status,
            // becomes code 408.
            return new Status(IStatus.ERROR, "com.privavik.sdc.runtime", 408, "The server is not currently available", t);
        } finally {
            monitor.done();
        }
    }

    public PackageSyncResponse getSyncResponse() {
        return this.syncResponse;
    }

    private PackageSyncResponse syncLatestPromotion(SubMonitor monitor) throws Exception {
        // Nine units in total: one per proxy probe for up to three probes, then the remainder is
        // reset to six for the POST.
        monitor.beginTask("", 9);

        /* pre-flight the request to see if proxy authentication is required */
        for (int attemptCount = 0; attemptCount < MAX_AUTHENTICATION_ATTEMPTS && !hasValidProxyAuthenication(monitor.newChild(1)); attemptCount++) {
            if (monitor.isCanceled()) {
                break;
            }
        }

        int workRemaining = 6;
        monitor.setWorkRemaining(workRemaining);

        PackageSyncResponse result = new PackageSyncResponse();
        DeliveryIntellijUpdateServices updatesService = DeliveryIntellijUpdateServices.getInstance();

        File currentPath = updatesService.getResourceDirectory(ConfigurationVersion.CURRENT);
        File latestPath = updatesService.getResourceDirectory(ConfigurationVersion.LATEST);
        File syncedAgainst = null;

        // Get current metadata summary information
        Map<String,String> existingChecksums = new HashMap<String,String>();
        try {
            // Without checksums the server receives only the [ENDFILES] marker and details. Since
            // syncedAgainst stays null here, copyForward is false and unlisted files are never
            // deleted.
            if(requestCurrentVersion != null) {
                latestPath = currentPath;
            } else if(hasContents(latestPath)) {
                updatesService.findFiles(latestPath, existingChecksums);
                syncedAgainst = latestPath;
            } else if(hasContents(currentPath)) {
                updatesService.findFiles(currentPath, existingChecksums);
                syncedAgainst = currentPath;
            }
        } catch(Exception e) {
            // Without checksums no details about the current file metadata
            // can be sent to the server.
            Logger.getLogger(DeliveryIntellijUpdateServices.class.getName()).log(Level.WARNING, 
                    "Unable to determine existing checksums; will attempt retrieval of new contents");
        }


        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Body format: one path=checksum line per known file, then the [ENDFILES] marker, then
        // system details, the request-version line and package metrics. An unset version prints as
        // the text null.
        for(Map.Entry<String,String> next: existingChecksums.entrySet()) {
            pw.print(next.getKey());
            pw.print('=');
            pw.println(next.getValue());
        }
        pw.println("[ENDFILES]");
        updatesService.encodeSystemDetails(pw);
        pw.print("request-version=");
        pw.println(requestCurrentVersion);

        updatesService.addPackageMetrics(pw);
        byte data[] = sw.toString().getBytes("UTF-8");

        TransportRequest request = new TransportRequest();
        request.setUri(updatesURI);
        request.setMethod(HttpMethod.POST);
        request.setRequestData(data);
        // 30 second connect timeout and 120 second read timeout.
        request.setConnectTimeout(30*1000);
        request.setReadTimeout(120*1000);
        TransportResponse response = DeliveryIntellijUpdateServices.getInstance().getTransport().execute(request, monitor.newChild(workRemaining));            
        if(!response.getStatus().isOK()) {
            if(response.getStatus().getException() == null) {
                Logger.getLogger(getClass().getName()).log(Level.INFO, response.getStatus().getMessage());
            } else {
                Logger.getLogger(getClass().getName()).log(Level.INFO, response.getStatus().getMessage(), response.getStatus().getException());
            }
            // A multi-status is wrapped in a CoreException so that all of its children stay
            // reachable as the cause.
            IOException ioe = new IOException(response.getStatus().getMessage());
            if(response.getStatus().isMultiStatus()) {
                ioe.initCause(new CoreException(response.getStatus()));
            } else if(response.getStatus().getException() != null) {
                ioe.initCause(response.getStatus().getException());
            }
            throw ioe;
        }
        try {
            // True only when the checksums were read from the current directory. The server then
            // compared against current files, and unchanged ones must be copied into the latest
            // directory, which they are not yet in.
            boolean copyForward = syncedAgainst == currentPath;
            result.setAuthenticationRequired(false);
            result.setAvailablePackage(true);
            result.setNotAvailablePackageMessage(null);

            switch (response.getResponseCode()) {
                case 304:
                    // All current resources are up-to-date; copy them forward
                    if (copyForward) {
                        for (String next : existingChecksums.keySet()) {
                            File src = new File(currentPath, next);
                            File target = new File(latestPath, next);
                            updatesService.copy(src, target);
                        }
                    }

                    return result;

                // 404 returns the default result without touching any files.
                case 404:
                    logInfo("Software is no longer available on the server; no updates will be retrieved");
                    return result;

                case 403:
                    logInfo("You are no longer allowed to use this software installation");
                    System.exit(0);
                    // falls through

                case 200:
                    logInfo("Metadata for this software package has been updated and is being received from the update server");
                    break;
                case 407:
                    throw new IOException("HTTP 407: Proxy authentication required");
                case 503:
                    throw new ServerBusyException("The updates server is very busy right now; updates will be checked later in the background");
                default:
                    logInfo(MessageFormat.format("An unexpected status code returned from the updates server {0}; no update can be retrieved", response.getResponseCode()));
                    throw new IOException(MessageFormat.format("An unexpected status code returned from the updates server {0}; no update can be retrieved from URL {1}", response.getResponseCode(), updatesURI));
            }

            // Receive the new contents
            byte buffer[] = new byte[65536];
            boolean hasNewFiles = false;
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(response.getInputStream()));
            try {
                ZipEntry entry;
                while (null != (entry = zin.getNextEntry())) {
                    // Any path the server sends is dropped from the deletion set, so only files
                    // the server neither sent nor carried forward are deleted later.
                    existingChecksums.remove(entry.getName());
                    if (entry.getName().equals("__carryforward")) {
                        // The reader stops at the end of this entry because the zip stream signals
                        // end-of-entry. It is not closed, since closing it would close the zip
                        // stream.
                        BufferedReader carryForwardIn = new BufferedReader(new InputStreamReader(zin, "UTF-8"));
                        String path;
                        while (null != (path = carryForwardIn.readLine())) {
                            existingChecksums.remove(path); // avoid deleting if we have an update
                            
                            // Empty lines are skipped. Copying happens only when the checksums
                            // came from the current directory, because otherwise the files are
                            // already in latest.
                            if (copyForward && path.length() > 0) {
                                File src = new File(currentPath, path);
                                File target = new File(latestPath, path);
                                // reject carried-forward paths that would leave the metadata directories
                                if (!isWithin(currentPath, src) || !isWithin(latestPath, target)) {
                                    throw wrapWriteException("During check for updates, refusing to copy outside the metadata directory: " + path, null);
                                }
                                try {
                                    updatesService.copy(src, target);
                                } catch (Exception e) {
                                    throw wrapWriteException("During check for updates, unable to copy " + src + " to " + target + "; is the installation directory read-only?", e);
                                }
                            }
                        }
                        continue;
                    } else {
                        // Entry names are resolved against the latest directory. Under /m/latest,
                        // an entry named ../x resolves to /m/x, which lacks the /m/latest/ prefix
                        // and is rejected.
                        File targetFile = new File(latestPath, entry.getName());
                        // reject entries that would be written outside the metadata directory
                        if (!targetFile.getCanonicalPath().startsWith(latestPath.getCanonicalPath() + File.separator)) {
                            throw wrapWriteException("During check for updates, refusing to write outside the metadata directory: " + targetFile, null);
                        }
                        File targetDirectory = targetFile.getParentFile();
                        if (!targetDirectory.isDirectory()) {
                            if (!targetDirectory.mkdirs()) {
                                throw wrapWriteException("During check for updates, unable to create directory " + targetDirectory + "; is the installation directory read-only?", null);
                            }
                        }

                        FileOutputStream out;
                        try {
                            out = new FileOutputStream(targetFile);
                            // Set once any file is created, and used only for the log message
                            // after unpacking.
                            hasNewFiles = true;
                        } catch (Exception e) {
                            throw wrapWriteException("During check for updates, unable to create file " + targetFile + "; is the installation directory read-only?", e);
                        }
                        
                        try {
                            int numread;
                            // read returns -1 at the end of the current entry, not the end of the
                            // whole stream, so each file gets exactly its own bytes.
                            while (0 <= (numread = zin.read(buffer))) {
                                try {
                                    out.write(buffer, 0, numread);
                                } catch (Exception e) {
                                    throw wrapWriteException("During check for updates, unable to write to file " + targetFile + "; is the installation directory read-only?", null);
                                }
                            }
                        } finally {
                            try {
                                out.close();
                            } catch (Exception e) {
                                throw wrapWriteException("During check for updates, unable to close file " + targetFile + "; is the installation directory read-only?", null);
                            }
                        }
                            
                        // ignore any failure to set timestamp
                        targetFile.setLastModified(entry.getTime());
                    }
                }
            } finally {
                zin.close();
            }

            // Report on the status of the updates
            if (hasNewFiles) {
                logInfo("Received updated metadata from the delivery server for this package indicating likelihood of updates or new notifications");
            } else {
                logInfo("Server has validated the local update metadata; no new metadata is necessary at this time");
            }

            // Remove files the server no longer lists
            if(!existingChecksums.isEmpty() && !copyForward) {
                for(String next: existingChecksums.keySet()) {
                    new File(latestPath, next).delete();
                }
            }
        } finally {
            try {
                // Closing is attempted on every path after the status check, and a close failure
                // is only logged so it cannot hide the real result.
                response.close();
            } catch (IOException ioe) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not clean up connection to " + updatesURI, ioe);
            }            
        }
        return result;
    }

    /**
     * Sends a HEAD to the updates URI and returns false only for a 407 or a code of 500 or above.
     * If the code cannot be read, it returns true after logging.
     */
    private boolean hasValidProxyAuthenication(IProgressMonitor monitor) {

        TransportRequest request = new TransportRequest();
        request.setUri(updatesURI);
        request.setMethod(HttpMethod.HEAD);
        TransportResponse response = DeliveryIntellijUpdateServices.getInstance().getTransport().execute(request, monitor);

        try {
            int responseCode = response.getResponseCode();
            return (407 != responseCode) && (responseCode < 500);
        } catch (IOException io) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not check for required proxy authentication.", io);
        } finally {
            try {
                response.close();
            } catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not close connection to " + updatesURI, e);
            }
        }

        return true;
    }

    /**
     * Logs at SEVERE and returns the exception instead of throwing it, so call sites use throw and
     * the compiler sees them as exits.
     */
    private Exception wrapWriteException(String message, Throwable t) {
        IStatus status = new Status(IStatus.ERROR, "com.privavik.sdc.runtime", EXTRACT_FAILURE_CODE, message, t);
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, status.getMessage(), status.getException());
        return new CoreException(status);
    }

    protected void logInfo(String message) {
        Logger.getLogger(getClass().getName()).log(Level.INFO, message);
    }

    /**
     * The appended separator means /m/latest2/f is not treated as inside /m/latest, and the
     * directory itself is not within itself. Canonical paths resolve segments such as .. before
     * the comparison.
     */
    private boolean isWithin(File directory, File file) throws IOException {
        return file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
    }

    /**
     * A directory counts as holding metadata only if metadata.xml exists directly inside it; other
     * files alone are not enough.
     */
    private boolean hasContents(File directory) {
        return directory.isDirectory() && new File(directory, "metadata.xml").exists();
    }
}
