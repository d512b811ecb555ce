/*
 * Deletes one license chosen by id. It reads the license.xml inside each secure.license file in
 * the private licenses folder and looks for the trimmed id. On a match it deletes that license's
 * public files and its private key file, recomputes usage alerts and schedules a rescan of
 * system-config. A blank id, a missing or empty folder and an unknown id all return the same error
 * code 2.
 */
package com.privavik.pulse.server.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.license.DeleteLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.DeleteLicenseResponse;
import com.privavik.pulse.server.delivery.license.XORInputStream;
import com.privavik.pulse.server.delivery.ws.common.ScanAndPublishJob;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.AbstractActionMetaAreaService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Web service for deleting an existing license.
 */
public class DeleteLicenseServlet extends
		AbstractActionMetaAreaService<DeleteLicenseRequest, DeleteLicenseResponse> {

	private static final long serialVersionUID = 8064023660666451527L;

	private File basePath = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
	
	/** 
	 * Constructs a new instance.
	 */
	public DeleteLicenseServlet() {
		super(DeleteLicenseRequest.class);
	}

	public File getBasePath() {
		return basePath;
	}
	
	@Override
	protected DeleteLicenseResponse invokeAuthenticated(DeleteLicenseRequest req)
			throws Exception {
		DeleteLicenseResponse response = new DeleteLicenseResponse();
		String id = req.getLicenseId();
		// The trimmed value is kept, so " abc " matches a license with id "abc".
		if (id == null || (id=id.trim()).length()==0){
			response.setStatus(new Status(
					IStatus.ERROR,
					Activator.PLUGIN_ID,
					2,
					"Invalid license id", null));
			return response;
		}
		File folder = new File (basePath, "system-config/private/licenses");
		// Files are matched by suffix only, so every file ending in secure.license is opened, not
		// only the one named after the requested id.
		File[] list = folder.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith("secure.license");
			}
		});
		// listFiles returns null when the folder does not exist or cannot be read.
		if (list == null || list.length == 0){
			response.setStatus(new Status(
					IStatus.ERROR,
					Activator.PLUGIN_ID,
					2,
					"Invalid license id", null));
			return response;
		}
		License lic = null;
		// Files are read in listFiles order, and the first license whose id equals the request id
		// is taken.
		for (File file : list) {
			License lic2 = readLicense(file);
			if (id.equals(lic2.getId())){
				lic = lic2;
				break;
			}
		}
		if (lic == null){
			response.setStatus(new Status(
					IStatus.ERROR,
					Activator.PLUGIN_ID,
					2,
					"Invalid license id", null));
			return response;
		}
		
		// The paths are rebuilt from the id in the layout ExtractingLicensePackListener writes: a
		// folder named by the id under licenses, and an id.secure.license file under
		// private/licenses.
		File licenseClients = new File(basePath, "system-config/licenses/"+lic.getId());
		delete (licenseClients);
		File licenseKey = new File(basePath, "system-config/private/licenses/"+lic.getId()+".secure.license");
		delete (licenseKey);
		response.setStatus(Status.OK_STATUS);
		new CheckLicensesUsage().check();
		new ScanAndPublishJob(null, new String[] {"system-config"}).schedule();
		return response;
	}

	/**
	 * Recursive: files are deleted, and a path that does not exist is neither a directory nor
	 * deletable, so nothing happens.
	 */
	private void delete(File folder) {
		if (folder.isDirectory()){
			for (File file : folder.listFiles()) {
				delete (file);
			}
			// Only the contents of a directory are removed; the directory itself is kept.
			return;
		}
		folder.delete();
	}
	
	/**
	 * Reverses the XOR layer, scans the zip entries for license.xml and unmarshals it. Returns
	 * null if no such entry exists, and closes the stream on every path.
	 */
	private License readLicense(File f) throws Exception { 
		ZipInputStream zin = new ZipInputStream(new XORInputStream(new FileInputStream(f)));
		try { 
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null){
				if ("license.xml".equals(entry.getName())) {
					return DeliveryMarshaller.getInstance().unmarshalFromInputStream(License.class,zin,true);
		        }
			}
			return null;
		} finally {
			zin.close();
		}
	}

	
	/**
	 * Authorizes the request through the license-delete restriction of the caller's key.
	 */
	@Override
	protected ClientAuthorization getAuthorization(DeleteLicenseRequest req,
			AuthenticationKey authKey) {
		return authKey
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_LICENSE_DELETE,
						req);
	}

}
