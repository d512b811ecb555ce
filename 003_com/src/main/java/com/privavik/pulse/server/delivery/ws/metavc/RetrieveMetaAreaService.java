/*
 * Sends the admin console metadata zip to an authenticated client as a binary stream. An empty
 * sync type is replaced with the admin console type. If the directory structure has no entries
 * yet, a scan is run first. Any exception is turned into an ERROR status with a specific error
 * code rather than being thrown.
 */
package com.privavik.pulse.server.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Web service used to provide the delivery meta area
 */
public class RetrieveMetaAreaService
		extends
		AuthenticatedAdminWebService<RetrieveMetaAreaRequest, BinaryWebServiceResponse> {

	private static final long serialVersionUID = -4123088837484886887L;

	/**
	 * The initialization will be done by the framework.
	 */
	public RetrieveMetaAreaService() {
		super(RetrieveMetaAreaRequest.class);
	}

	@Override
	protected BinaryWebServiceResponse invokeAuthenticated(
			RetrieveMetaAreaRequest request) throws Exception {
		RetrieveMetaAreaResponse response = new RetrieveMetaAreaResponse();
		try {
			// Both null and the empty string count as missing.
			if (request.getSyncType() == null
					|| "".equals(request.getSyncType())) {
				// default to the admin console sync type
				request.setSyncType("admin.console");
			}
			// An empty directory list triggers a full scanForChanges before the zip is requested.
			if (AdminConsoleDirectoryService.getInstance().getStructure()
					.getDirectories().isEmpty()) {
				// there is no metadata available. perform initialization in
				// case we did not do it on startup or no data available
				AdminConsoleDirectoryService.getInstance().scanForChanges();
				AdminConsoleDirectoryService.getInstance().getStructure();
			}
			// we need to package for delivery the response and the file
			synchronized (AdminConsoleDirectoryService.ON_DISK_META_MUTEX) {
				File responseFile = AdminConsoleDirectoryService.getInstance()
						.getAdminConsoleZip();
				response.setStream(new FileInputStream(responseFile),
						responseFile.length());
			}
		} catch (IllegalArgumentException ex) {
			response.setStatus(new Status(IStatus.ERROR,
					Activator.PLUGIN_ID,
					RetrieveMetaAreaResponse.RetrieveMetaError.INVALID_SYNCTYPE.code(),
					"Invalid request sync type: " + request.getSyncType(), ex));
		} catch (Exception ex) {
			DeliveryLog.io().log(Level.WARNING,
					"Unable to prepare the retrieve response to send to the client",
					ex);
			response.setStatus(new Status(IStatus.ERROR,
					Activator.PLUGIN_ID,
					RetrieveMetaAreaResponse.RetrieveMetaError.ZIP_OUTPUT_ERROR.code(),
					"Error packaging the contents on the server", ex));
		}
		// On either error path no stream has been set, and the status carries the error code.
		return response;
	}

	@Override
	protected ClientAuthorization getAuthorization(
			RetrieveMetaAreaRequest request, AuthenticationKey key) {
		return key
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_RECEIVE_METADIR,
						(DeliveryWebServiceRequest) request);
	}
}
