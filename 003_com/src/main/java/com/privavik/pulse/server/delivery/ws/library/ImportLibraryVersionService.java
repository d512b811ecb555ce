/*
 * Imports an uploaded zip as a third-party library version for an authorized admin. It checks, in
 * this order, that the upload is finalized, that its file exists and that a data directory is
 * configured. It then extracts the zip into third-party/<id>/<version> and deletes the upload, and
 * failures up to this point return an ERROR-status response rather than throwing. Next it runs
 * impacted-package detection and creates the library software in place, schedules content
 * extraction for the plugin mode and a scan-and-publish job, and publishes an info alert naming
 * the user. Last, it schedules signing verification or site optimization for the "site" folder.
 */
package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersionMode;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionResponse;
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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ImportLibraryVersionService
		extends AuthenticatedAdminWebService<ImportLibraryVersionRequest, ImportLibraryVersionResponse> {
	private static final long serialVersionUID = 9157381010326713173L;

	public ImportLibraryVersionService() {
		super(ImportLibraryVersionRequest.class);
	}

	@Override
	protected ImportLibraryVersionResponse invokeAuthenticated(ImportLibraryVersionRequest request) throws Exception {
		ThirdPartyLibraryVersion version = request.getVersionToImport();

		// A null target means only that the data-directory property is unset, and it is reported
		// after both upload checks.
		File libraryTarget = getLibraryTarget(version);
		final UploadedFileIdentifier identifier = request.getFileIdentifier();
		DeliveryLog.io()
				.log(Level.INFO, "Importing library: " + request.getVersionToImport() + " using " + identifier);
		// An upload that is still in progress is rejected before its file location is looked up.
		if (!identifier.isFinalized()) {
			final IllegalStateException ex = new IllegalStateException("Uploaded file has not been finalized");
			ex.fillInStackTrace();
			ImportLibraryVersionResponse response = new ImportLibraryVersionResponse();
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Uploaded file is still being uploaded for file identifier " + identifier, ex));
			DeliveryLog.io().log(Level.WARNING, "Importing library failed due to unfinalized file identifier");
			return response;
		}
		final File uploadedFile = FileUploadRegistry.getLocationFor(identifier);
		if (!uploadedFile.exists()) {
			final FileNotFoundException ex = new FileNotFoundException("Could not find " + uploadedFile.getAbsolutePath());
			ex.fillInStackTrace();
			ImportLibraryVersionResponse response = new ImportLibraryVersionResponse();
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"No uploaded file exists for file identifier " + identifier, ex));
			DeliveryLog.io().log(Level.WARNING,
					"Importing library failed due to missing uploaded file for " + identifier);
			return response;
		}
		if (libraryTarget == null) {
			final IllegalStateException ex = new IllegalStateException("Data directory is not configured");
			ex.fillInStackTrace();
			ImportLibraryVersionResponse response = new ImportLibraryVersionResponse();
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"No library target directory is available for " + request.getVersionToImport(), ex));
			DeliveryLog.io().log(Level.WARNING,
					"Importing library failed due to unconfigured data directory for " + request.getVersionToImport());
			return response;
		}
		DeliveryLog.io().log(Level.INFO,
				"Extracting uploaded library contents for " + request.getVersionToImport() + " from " + uploadedFile.getAbsolutePath());
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(uploadedFile));
			try {
				// The same containment rule as the extraction job applies: the entry path must
				// equal the target or lie under target plus separator.
				String targetPath = libraryTarget.getCanonicalPath();
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					File file = new File(libraryTarget, entry.getName());
					String entryPath = file.getCanonicalPath();
					if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
						throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
					}

					if (entry.isDirectory()) {
						file.mkdirs();
					} else {
						file.getParentFile().mkdirs();
						OutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
						try {
							StreamServices.copy(zin, fout);
						} finally {
							fout.close();
						}
						// Each extracted file keeps the timestamp stored in its zip entry.
						file.setLastModified(entry.getTime());
					}
				}
			} finally {
				zin.close();
				// The upload is deleted whether extraction succeeded or failed, so a failed import
				// needs a new upload.
				uploadedFile.delete();
			}
		} catch (Exception ex) {
			ImportLibraryVersionResponse response = new ImportLibraryVersionResponse();
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Importing library failed due to error extracting uploaded zip file for " + request.getVersionToImport(),
					ex));
			DeliveryLog.io().log(Level.WARNING, "Importing library failed due to error extracting uploaded zip file for "
					+ request.getVersionToImport(), ex);
			return response;
		}
		DeliveryLog.io().log(Level.INFO,
				"Finished extract of library contents for " + request.getVersionToImport() + " to " + libraryTarget.getAbsolutePath());

		// An exception from any of these three steps skips the steps after it in this block and is
		// logged at INFO, and the import still reports success.
		try{
			new DetermineImpactedPackagesJob(version, new ModelTransaction()).doRun();

			new CreateThirdPartyLibrarySoftware(version, request.getMissingDescriptors()).createLibrarySoftware();

			// Only libraries in this mode get the content-extraction job. It runs asynchronously
			// over the files just extracted to the same relative path.
			if(ThirdPartyLibraryVersionMode.JETBRAINS.equals(version.getMode())){
				new ExtractJetbrainsLibraryContent(version).schedule();
			}

		} catch (Exception e){
			DeliveryLog.io().log(Level.INFO, "Unable to determine impacted packages for library " + request.getVersionToImport(), e);
		}

		DeliveryLog.io().log(Level.INFO,
				"Finalizing import of library " + request.getVersionToImport());
		// Rescans the "metavc" and "third-party" areas after every import that extracted its zip,
		// even if the steps above failed.
		new ScanAndPublishJob(null, new String[] { "metavc", "third-party" }).schedule();
		final ImportLibraryVersionResponse response = new ImportLibraryVersionResponse();
		response.setStatus(Status.OK_STATUS);
		DeliveryLog.io().log(Level.INFO, "Successfully imported library " + version + " from " + identifier);
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("Library [");
		buffer.append(version);
		buffer.append("] has been imported");
		// The alert text uses the title and version instead of the version object and adds the
		// requesting user.
		StringBuffer alertMessage = new StringBuffer();
		alertMessage.append("Library [");
		alertMessage.append(version.getTitle()).append(" ").append(version.getVersion());
		alertMessage.append("] has been imported");
		alertMessage.append(" by user [ ").append(request.getAuthentication().getUser()).append(" ]");
		sendInstallAlert(alertMessage.toString());

		// The transaction is unlocked in finally, even if reading the runtime or scheduling
		// throws.
		ModelTransaction txn = ModelService.getInstance().beginTransaction();
		try {
			File siteLocation = new File(libraryTarget, "site");
			if (siteLocation.exists()) {
				ServerRuntime serverRuntime = txn.getImmutable(ServerRuntime.class, null);
				// With a signing keystore, verification is scheduled after a 500 ms delay;
				// otherwise the site goes straight to the optimizer. Without a "site" folder
				// neither is scheduled.
				if (serverRuntime != null && serverRuntime.hasSigningKeystore()) {
					new VerifyLibrarySigningJob(version, siteLocation, serverRuntime.getSigningKeystore())
							.schedule(500);
				} else {
					DeliverySiteOptimizer.getInstance().scheduleFor(siteLocation);
				}
			}
		} finally {
			txn.unlock();
		}
		return response;
	}

	/**
	 * Publishes an INFO alert with a new id, and its start and stop times are taken back to back,
	 * so it appears as a one-off event.
	 */
	protected void sendInstallAlert(String s) {
		final Alert alert = new Alert();
		alert.setId(Alert.assignNextID());
		alert.setStartedAt(System.currentTimeMillis());
		alert.setStatus(new Status(IStatus.INFO, Activator.PLUGIN_ID, s));
		alert.setStoppedAt(System.currentTimeMillis());
		final AlertEvent mainEvent = new AlertEvent();
		mainEvent.setAlert(alert);
		EventsService.getInstance().publish(mainEvent);
	}

	/**
	 * Returns null when the data-directory system property is absent, after logging a warning
	 * under the AdminLoginService logger name. "/srv/data" with id "lib" and version "2.0" gives
	 * /srv/data/third-party/lib/2.0.
	 */
	private static File getLibraryTarget(ThirdPartyLibraryVersion version) {
		String dataDir = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
		if (dataDir == null) {
			Logger.getLogger(AdminLoginService.class.getName()).log(Level.WARNING,
					"com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
			return null;
		}

		return new File(dataDir, "third-party/" + version.getId() + "/" + version.getVersion());
	}
	

	/**
	 * Only keys that carry the library-import restriction type are authorized for this request.
	 */
	@Override
	protected ClientAuthorization getAuthorization(ImportLibraryVersionRequest request, AuthenticationKey key) {
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_LIBRARY_IMPORT,
				(DeliveryWebServiceRequest) request);
	}

}
