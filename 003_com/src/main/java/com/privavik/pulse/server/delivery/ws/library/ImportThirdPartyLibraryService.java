/*
 * Imports one uploaded zip into a directory per requested third-party library version under the
 * server data directory, then starts the follow-up work for each version. The request is first
 * checked for a version set, a finalized upload and an upload file that exists. For each version,
 * invokeAuthenticated reopens the zip, keeps only the entries that fall under that version's
 * target, and then runs package determination, software creation, a scan-and-publish job, an
 * alert, and signing or optimization of its "site" folder. Per-version statuses are gathered into
 * one MultiStatus on the response. The uploaded file is deleted once the version loop ends or
 * throws, but not on the early returns.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryRequest;
import com.privavik.pulse.common.delivery.ws.library.export.ImportThirdPartyLibraryResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.admin.AdminLoginService;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.optimizer.DeliverySiteOptimizer;
import com.privavik.pulse.server.delivery.ws.promote.DetermineImpactedPackagesJob;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Admin web service whose request names a set of library versions and one uploaded file;
 * getAuthorization gates access and invokeAuthenticated does the import.
 */
public class ImportThirdPartyLibraryService extends
        AuthenticatedAdminWebService<ImportThirdPartyLibraryRequest, ImportThirdPartyLibraryResponse> {
   
    private static final long serialVersionUID = -197193285021036954L;

    public ImportThirdPartyLibraryService() {
        super(ImportThirdPartyLibraryRequest.class);
    }

    @Override
    protected ClientAuthorization getAuthorization(ImportThirdPartyLibraryRequest request, AuthenticationKey authenticationKey) {
        // Access requires the API-usage restriction on the caller's authentication key; the
        // request is passed to it as a DeliveryWebServiceRequest.
        return authenticationKey.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, (DeliveryWebServiceRequest) request);
    }

    @Override
    protected ImportThirdPartyLibraryResponse invokeAuthenticated(ImportThirdPartyLibraryRequest request) throws Exception {
        ImportThirdPartyLibraryResponse response = new ImportThirdPartyLibraryResponse();
        
        // loop over the libraries getting the contents and expanding into proper locations.
        Set statuses = new HashSet();
        // Set only by a missing data directory or a failed extraction in the loop; the early
        // returns below set it but return before it is read.
        boolean errored = false;
        
        Set<ThirdPartyLibraryVersion> versions = request.getVersions();
        // A null set fails at once and leaves the upload untouched. An empty set goes on, deletes
        // the upload and reports OK with no child statuses.
        if (versions == null) {
            Exception error = new Exception("An error found while importing one of the library versions");
            
            IStatus status = new Status(Status.ERROR, Activator.PLUGIN_ID, "An error found while importing one of the library versions", error);
            response.setStatus(status);
            
            return response;
        }
        
        UploadedFileIdentifier fileIdentifier = request.getFileIdentifier();
        
        DeliveryLog.io().log(Level.INFO, "Importing library using " + fileIdentifier);
        
        // find out location of uploaded file content
        if (!fileIdentifier.isFinalized()) {
            // still in the process of being uploaded
            Exception exception = new IllegalStateException("Uploaded file has not been finalized");
            exception.fillInStackTrace();
            
            DeliveryLog.io().log(Level.WARNING, "Importing library failed due to unfinalized file identifier");
            
            errored = true;
            
            // The exception is not thrown; it only travels inside the error status returned to the
            // client.
            response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "Uploaded file is still being uploaded for file identifier " + fileIdentifier, exception));
            return response;
        }
        
        // The file is looked up only after finalization, so a partial upload is never read.
        File source = FileUploadRegistry.getLocationFor(fileIdentifier);
        if (!source.exists()) {
            FileNotFoundException exception = new FileNotFoundException("Could not find " + source.getAbsolutePath());
            exception.fillInStackTrace();
            
            DeliveryLog.io().log(Level.WARNING, "Importing library failed due to missing uploaded file for " + fileIdentifier);
            
            errored = true;
            
            response.setStatus(new Status(Status.ERROR, Activator.PLUGIN_ID, "No uploaded file exists for file identifier " + fileIdentifier, exception));
            return response;
        }
        
        // The finally below deletes the upload after all versions are handled, including when an
        // unexpected exception leaves this method.
        try {
            for (Iterator i = versions.iterator(); i.hasNext();) {
                ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion) i.next();
                
                // A null target means no data directory; that version gets an ERROR status and the
                // other versions are still tried.
                File target = getLibraryTarget(version);
                if (target == null) {
                    statuses.add(new Status(Status.ERROR, Activator.PLUGIN_ID, "Importing library failed because no data directory is configured for " + version));
                    errored = true;
                    continue;
                }
                
                // zip entries are resolved against the data directory and then made relative to the library target
                File dataDirectory = ModelTransaction.getDataDirectory();
                IPath sourcePrefixPath = new Path(dataDirectory.getAbsolutePath());
                IPath targetPath = new Path(target.getAbsolutePath());

                // unpack the contents of the uploaded file to the desired location
                DeliveryLog.io().log(Level.INFO, "Extracting uploaded library contents for " + version + " from " + source.getAbsolutePath());
                
                try {
                    // The whole zip is read again for every version; each pass writes only the
                    // entries that map into that version's own target.
                    ZipInputStream zip = new ZipInputStream(new FileInputStream(source));
                    try {
                        ZipEntry entry;
                        while ((entry = zip.getNextEntry()) != null) {
                            IPath entryPath = new Path(entry.getName());
                            IPath repositoryPath = sourcePrefixPath.append(entryPath);
                            // Entries are laid out relative to the data directory. With data dir
                            // /data and target /data/third-party/lib/1.0, the entry
                            // "third-party/lib/1.0/plugins/a.jar" becomes "plugins/a.jar", so dest
                            // is /data/third-party/lib/1.0/plugins/a.jar.
                            entryPath = repositoryPath.makeRelativeTo(targetPath);
                            File dest = new File(target, entryPath.toPortableString());
                            // An entry outside the data directory, such as "../x", aborts this
                            // version; files already written stay on disk. An entry inside it but
                            // outside this version's target, such as another version's
                            // "third-party/lib/2.0/a.jar" or "other/x", is not written here.
                            if (!isWithin(dataDirectory, dest)) {
                                throw new IOException("Zip entry " + entry.getName() + " resolves outside of " + dataDirectory.getAbsolutePath());
                            }
                            // Skipping here rather than throwing lets one zip carry several
                            // versions, each extracted in its own pass.
                            if (!isWithin(target, dest)) {
                                continue;
                            }
                            if (entry.isDirectory()) {
                                dest.mkdirs();
                            } else {
                                // Parent directories are created first because a zip need not list
                                // a directory entry before the files in it.
                                dest.getParentFile().mkdirs();
                                OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
                                try {
                                    // Copies from the zip stream up to the end of the current
                                    // entry, so the next getNextEntry call starts at the following
                                    // entry.
                                    StreamServices.copy(zip, out);
                                } finally {
                                    out.close();
                                }
                                // Keeps the timestamp stored in the archive instead of the
                                // extraction time.
                                dest.setLastModified(entry.getTime());
                            }
                        }
                    } finally {
                        zip.close();
                    }
                } catch (Exception e) {
                    // An extraction failure skips every later step for this version: no package
                    // job, scan, alert or signing. Files already written are kept.
                    statuses.add(new Status(Status.ERROR, Activator.PLUGIN_ID, "Importing library failed due to error extracting uploaded zip file for " + version, e));
                    DeliveryLog.io().log(Level.WARNING, "Importing library failed due to error extracting uploaded zip file for " + version, e);
                    errored = true;

                    continue;
                }
                
                DeliveryLog.io().log(Level.INFO, "Finished extract of library contents for " + version + " to " + target.getAbsolutePath());

                try {
                    // Determine the packages associated with the library and create its library software
                    new DetermineImpactedPackagesJob(version, new ModelTransaction()).doRun();
                    new CreateThirdPartyLibrarySoftware(version,null).createLibrarySoftware();
                    
                } catch (Exception e) {
                    // Failures here are only logged at INFO and do not set errored, so the version
                    // still reports OK and the steps below still run.
                    DeliveryLog.io().log(Level.INFO, "Unable to determine impacted packages for library " + version, e);
                }
                
                // finalize the import
                DeliveryLog.io().log(Level.INFO, "Finalizing import of library " + version);
           
             // schedule the model scan and publishes to happen
                new ScanAndPublishJob(null, new String [] {"metavc", "third-party"}).schedule();

                // OK_STATUS is a single shared instance, so in the HashSet any number of
                // successful versions add only one OK child.
                statuses.add(Status.OK_STATUS);
                DeliveryLog.io().log(Level.INFO, "Successfully imported library " + version + " from " + fileIdentifier);
                
                StringBuffer alertMessage = new StringBuffer();
    			alertMessage.append("Library [");
                alertMessage.append(version);
                alertMessage.append("] has been imported");
                
                StringBuffer notificationMessage = new StringBuffer();
    			notificationMessage.append("Library [");
                // Unlike the version's own text, the notification uses title and version number
                // and names the requesting user.
                notificationMessage.append(version.getTitle()).append(" ").append(version.getVersion());
                notificationMessage.append("] has been imported");
                notificationMessage.append(" by user [ ").append(request.getAuthentication().getUser()).append(" ]");
                
    	        // The alert is sent once per successfully extracted version, not once per request.
    	        sendInstallAlert(notificationMessage.toString());
    	        
                // Schedule signing of the imported site if a signing keystore is configured, otherwise its optimization.
                ModelTransaction transaction = ModelService.getInstance().beginTransaction();
                // The transaction is unlocked in finally whether or not a site folder exists.
                try {
                	// The "site" folder only exists if the zip supplied one for this version;
                	// without it neither signing nor optimization is scheduled.
                	File siteRoot = new File(target, "site");
                	if (siteRoot.exists()) {
                		ServerRuntime runtime = transaction.getImmutable(ServerRuntime.class, null);
	                    // Signing needs both a ServerRuntime in the model and a keystore
	                    // configured on it; if either is missing the site is only optimized.
	                    boolean signingAttempted = (runtime != null && runtime.hasSigningKeystore());
	                    
	                    if (signingAttempted) {
	                    	// If we have been configured with the info required for this to succeed, start
	                    	// schedule JAR signing.
                            new VerifyLibrarySigningJob(version, siteRoot, runtime.getSigningKeystore()).schedule(500);
                            
	                    } else {
	                    	// we do not require signing, so just schedule the optimization of the site
	                    	DeliverySiteOptimizer.getInstance().scheduleFor(siteRoot);
	                    }
	                    
                	}
                } finally {
                    transaction.unlock();
                }
            }      
        } finally {
            // Deleting here also removes the upload after partial failures, so a failed version
            // cannot be retried from the same file identifier.
            source.delete();
        }
        
        // Only extraction failures and a missing data directory set errored. The MultiStatus
        // carries the collected per-version statuses as children.
        response.setStatus(new MultiStatus(Activator.PLUGIN_ID, errored ? Status.ERROR : Status.OK, (IStatus[]) statuses.toArray(new IStatus[statuses.size()]), errored ? "An error while importing one of the library versions": "Libraries has been imported", null));
        
        return response;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator prefix stops
     * sibling names from matching: with base /data/lib/1.0, the file /data/lib/1.0x/a fails
     * because its path does not start with "/data/lib/1.0/". The base itself counts as within. An
     * IOException from canonicalization reaches the extraction catch and fails that version.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Builds an INFO alert with a fresh id whose start and stop times are both the moment of
     * sending, and publishes it as an AlertEvent through the shared EventsService.
     */
    protected void sendInstallAlert(String message) {
		Alert alert = new Alert();
		alert.setId(Alert.assignNextID());
		alert.setStartedAt(System.currentTimeMillis());
		alert.setStatus(new Status(Status.INFO, Activator.PLUGIN_ID, message));
		alert.setStoppedAt(System.currentTimeMillis());
		
		AlertEvent alertEvent = new AlertEvent();
		alertEvent.setAlert(alert);
		EventsService.getInstance().publish(alertEvent);
	}

	/**
	 * Returns null when no data directory is configured, logging the warning under the
	 * AdminLoginService logger name. Otherwise id "lib" and version "1.0" give
	 * <data>/third-party/lib/1.0. The directory is not created here; the mkdirs calls during
	 * extraction create it.
	 */
	private static File getLibraryTarget(ThirdPartyLibraryVersion version) {
    	File root = ModelTransaction.getDataDirectory();
    	if (root == null) {
            Logger.getLogger(AdminLoginService.class.getName()).log(Level.WARNING, "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
            return null;
    	}
    	File thirdPartyDir = new File(root, "third-party/" + version.getId() + "/" + version.getVersion());
        return thirdPartyDir;
	}
}
