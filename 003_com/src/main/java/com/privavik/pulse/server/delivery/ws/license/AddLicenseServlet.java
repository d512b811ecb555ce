/*
 * Imports one uploaded license pack. It first reads the pack through a validating listener and
 * stops at the first failed check, with no change on disk. If every check passes, it moves the
 * live license folders aside as backups and reads the pack again through an extracting listener
 * that writes each license. On success it deletes the backups, recomputes usage alerts and
 * schedules a rescan of system-config. On failure it deletes the partial output and renames the
 * backups back.
 */
package com.privavik.pulse.server.delivery.ws.license;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseResponse;
import com.privavik.pulse.server.delivery.common.DeliveryServerURIsService;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.AbstractActionMetaAreaService;
import com.privavik.pulse.server.delivery.ws.model.ModelService;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.promote.DetermineImpactedPackagesJob;

import java.io.File;
import java.io.InputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;

/**
 * Web service for adding a new license pack to the server.
 */
public class AddLicenseServlet
		extends
		AbstractActionMetaAreaService<AddLicenseRequest, AddLicenseResponse> {

	private static final long serialVersionUID = 8064023660666451527L;

	/**
	 * Root of the server data tree, read from a system property when the servlet is created; every
	 * license folder below is resolved under it.
	 */
	private File basePath = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
	
	/**
	 * Assigned during a request, the live folders in invokeAuthenticated and the backups in
	 * doBackup; cleanBackup, restoreBackup and cleanLicenses read them, so they can only be called
	 * after those assignments.
	 */
	private File privateLicensesFolder, licensesFolder, privateLicensesBackup,licensesBackup;
	 
	/**
	 * Control server URI, computed once per instance; the validating listener compares the pack's
	 * server values against it.
	 */
	private String serverURL = URIUtil.toUnencodedString(DeliveryServerURIsService.getInstance().getControlServerURI());
	
	/** 
	 * Constructs a new instance.
	 */
	public AddLicenseServlet() {
		super(AddLicenseRequest.class);
	}

	public File getBasePath() {
		return basePath;
	}
	
	@Override
	protected AddLicenseResponse invokeAuthenticated(AddLicenseRequest req)
			throws Exception {
		AddLicenseResponse response = new AddLicenseResponse();
		IBinaryStreamProvider inputStreamProvider = req.getStreamProvider();
		Set streamNames = inputStreamProvider.getStreamNames();
		// The pack is found by taking the single stream name, so zero streams and several streams
		// are both refused.
		if (streamNames == null || streamNames.size() != 1) {
			response
					.setStatus(new Status(
							IStatus.ERROR,
							Activator.PLUGIN_ID,
							"A singular license pack file must be provided.",
							new IllegalArgumentException()));
			return response;
		}
		String stream = (String) streamNames.iterator().next();
		// This first pass only inspects the pack and writes nothing.
		ValidateLicensePackListener vlpl = new ValidateLicensePackListener(
				serverURL);
		InputStream in = inputStreamProvider.getStreamByName(stream);
		LicensesServices.getInstance().secureRead(in, vlpl);
		// Checks run in a fixed order, and the first failure returns its own status code: 2 wrong
		// server (with the URL the pack expects), 5 corrupt, 4 no valid license, 6 no valid server
		// license.
		if (vlpl.hasWrongServer()) {
			DeliveryLog.io().log(Level.WARNING,
					"License pack has wrong server values");
			response
					.setStatus(new Status(
							IStatus.ERROR,
							Activator.PLUGIN_ID,
							2,
							"License pack has wrong server values", null));
			response.setExpectedURL(vlpl.getServerURL());
			return response;
		}
		if (vlpl.hasCorruptLicense()) {
			DeliveryLog.io().log(Level.WARNING,
					"License pack has corrupt licenses");
			response
					.setStatus(new Status(
							IStatus.ERROR,
							Activator.PLUGIN_ID,
							5,
							"License pack has corrupt licenses", null));
			return response;
		}
		if (!vlpl.hasValidLicense()){
			DeliveryLog.io().log(Level.WARNING,
					"License pack has no valid licenses");
			response
					.setStatus(new Status(
							IStatus.ERROR,
							Activator.PLUGIN_ID,
							4,
							"License pack has no valid licenses", null));
			// The listener's expiration time is in milliseconds and is sent as a short,
			// locale-formatted date so the client can show when the pack lapsed.
			Date expDate = new Date (vlpl.getExpirationDate());
			response.setExpiredOn(DateFormat.getDateInstance(DateFormat.SHORT).format(expDate));
			return response;
		}
		
		if (!vlpl.hasValidServerLicense()){
			DeliveryLog.io().log(Level.WARNING,
					"License pack has no valid server license");
			response
					.setStatus(new Status(
							IStatus.ERROR,
							Activator.PLUGIN_ID,
							6,
							"License pack has no valid server license", null));
			return response;
		}
		
		// Same relative layout that DeleteLicenseServlet reads: public license folders under
		// system-config/licenses, private key files under system-config/private/licenses.
		privateLicensesFolder = new File (basePath, "system-config/private/licenses");
	    licensesFolder = new File (basePath,"system-config/licenses");
	    // Moving the live folders away lets extraction write into fresh locations and keeps the
	    // old content to put back if extraction fails.
	    doBackup ();
	    ExtractingLicensePackListener xlpl = new ExtractingLicensePackListener (licensesFolder,privateLicensesFolder);
	    in = inputStreamProvider.getStreamByName(stream);
		LicensesServices.getInstance().secureRead(in,xlpl);
		// The extracting listener reports failure only through a stored exception, so null means
		// no entry failed.
		if (xlpl.getExtractError() == null) {
			cleanBackup();
			new CheckLicensesUsage().check();
			new ScanAndPublishJob(null, new String[] {"system-config"}).schedule();
			response.setStatus(Status.OK_STATUS);
			// A paid pack imported on a request flagged as trial opens a model transaction and
			// schedules a job to determine impacted packages.
			if (vlpl.isPaid() && req.getTrial()){
	            ModelTransaction launchJob = ModelService.getInstance().beginTransaction();
	            new DetermineImpactedPackagesJob(new License(),launchJob).schedule();
	            
			}
		}else {
			// Partial output is cleared before the backups are renamed back; status code 7 carries
			// the extraction exception as its cause.
			cleanLicenses();
			restoreBackup();
			DeliveryLog.io().log(Level.WARNING,
					"Unable to copy licenses in the server");
			response
					.setStatus(new Status(
							IStatus.ERROR,
							Activator.PLUGIN_ID,
							7,
							"Unable to copy licenses in the server", xlpl.getExtractError()));
			}
			
		
		return response;
	}

	/**
	 * The private folder is moved first; if that rename fails, the public folder stays in place.
	 * Returns true only when both renames succeed.
	 */
	private boolean doBackup() {
		privateLicensesBackup = new File (basePath, "system-config/private/licenses-backup");
		licensesBackup = new File(basePath, "system-config/licenses-backup");
		boolean ok = privateLicensesFolder.renameTo(privateLicensesBackup);
		if (!ok) return ok;
		return licensesFolder.renameTo(licensesBackup);
		
	}
	/**
	 * Called only after a successful extraction; each backup is deleted only if it exists as a
	 * directory.
	 */
	private void cleanBackup(){
		if (licensesBackup.isDirectory()){
			PlatformServices.getInstance().deleteAll(licensesBackup,
					new NullProgressMonitor());
		}
		if (privateLicensesBackup.isDirectory()){
			PlatformServices.getInstance().deleteAll(privateLicensesBackup,
					new NullProgressMonitor());
		}
	}
	/**
	 * Clears the live folders of partial output, then renames each backup back to its live name.
	 */
	private void restoreBackup(){
		cleanLicenses();
		privateLicensesBackup.renameTo(privateLicensesFolder);
		licensesBackup.renameTo(licensesFolder);
	}
	
	/**
	 * Authorizes the request through the license-import restriction of the caller's key.
	 */
	@Override
	protected ClientAuthorization getAuthorization(AddLicenseRequest req,
			AuthenticationKey authKey) {
		return authKey
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_LICENSE_IMPORT,
						req);
	}

	/**
	 * Deletes the live public and private license folders when they exist; used when extraction
	 * fails.
	 */
	private void cleanLicenses() {
		if (privateLicensesFolder.isDirectory()){
			PlatformServices.getInstance().deleteAll(privateLicensesFolder,
					new NullProgressMonitor());
		}
		if (licensesFolder.isDirectory()){
			PlatformServices.getInstance().deleteAll(licensesFolder,
					new NullProgressMonitor());
		}
	}
}
