/*
 * Handles an authenticated admin web request to import a package from a file uploaded earlier. The
 * request must pass the API-usage authorization check. invokeAuthenticated then checks that the
 * upload is finalized and that the file exists on disk, asks ImportProcessorFactory for the
 * delivery package processors, and runs each one in list order. Every failure is reported as an
 * ERROR status on the response, with a logged warning, instead of being thrown. A successful run
 * keeps the OK status set at the start.
 */
package com.privavik.pulse.server.delivery.ws.api.importpackage;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class APIImportPackageService extends AuthenticatedAdminWebService<APIImportPackageRequest, APIImportPackageResponse> {

	private static final long serialVersionUID = 101301583444646539L;

	public APIImportPackageService() {
		super(APIImportPackageRequest.class);
	}
	
	@Override
	protected ClientAuthorization getAuthorization(APIImportPackageRequest request, AuthenticationKey key) {
		// Access is granted only under the API-usage restriction type, and the request itself is
		// passed to the key for the check.
		return key.isAuthorized(AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_API_USAGE, request);
	}
	
	@Override
	protected APIImportPackageResponse invokeAuthenticated(APIImportPackageRequest request) throws Exception {
		APIImportPackageResponse response = new APIImportPackageResponse();
		// Starts as OK and each early return replaces it with an ERROR status, so a response that
		// reaches the end unchanged means every processor ran without throwing.
		response.setStatus(Status.OK_STATUS);
		UploadedFileIdentifier fileIdentifier = request.getFileIdentifier();
		
		// An upload still in progress is rejected before its location is looked up, so a partial
		// file is never read.
		if (!fileIdentifier.isFinalized()) {
			Throwable t = new IllegalStateException("Uploaded file has not been finalized");
			t.fillInStackTrace();
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Uploaded file is still being uploaded for file identifier " + fileIdentifier, t));
			DeliveryLog.io().log(Level.WARNING, "Importing package failed due to unfinalized file identifier");
			return response;
		}

		File uploadedFile = FileUploadRegistry.getLocationFor(fileIdentifier);
		if (!uploadedFile.exists()) {
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Uploaded file does not exist for file identifier " + fileIdentifier));
			DeliveryLog.io().log(Level.WARNING, "Importing package failed due to missing uploaded file");
			return response;
		}

		try {
			// The promote flag goes to every reader. The list holds only delivery package
			// processors, and their dependencies' processors are attached to them rather than
			// listed here.
			List<IImportItemProcessor<? extends VersionedModelObject>> packageProcessors = ImportProcessorFactory.getPackageProcessors(uploadedFile, request.shouldPromote());
			for(IImportItemProcessor<? extends VersionedModelObject> p : packageProcessors) {
				p.processImport();
			}
		} catch (Exception e) {
			Throwable t = new PackageImportReadException(e.getMessage(), e);
			t.fillInStackTrace();
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Importing package failed due to an exception while reading the file", t));
			DeliveryLog.io().log(Level.WARNING, "Importing package failed due to an exception while reading the file");
			return response;
		}

		return response;
	}
}
