/*
 * Takes an agent's report that signing failed and logs it at SEVERE to a logger named after this
 * class. It then passes the work id, the reporting user and the error details to the queue's
 * rescheduleWorkOnError.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.signing.SigningWorkErrorRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningWorkErrorResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signer reports error while signing installer
 * <p/>
 */
public class SigningWorkErrorService
		extends
		AuthenticatedAdminWebService<SigningWorkErrorRequest, SigningWorkErrorResponse> {

	private static final long serialVersionUID = -5785864688519907163L;

	public SigningWorkErrorService() {
		super(SigningWorkErrorRequest.class);
	}

	@Override
	protected ClientAuthorization getAuthorization(SigningWorkErrorRequest req,
			AuthenticationKey authKey) {
		// Only keys with the signing service restriction may report errors.
		return authKey
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_SIGNING_SERVICE,
						req);
	}

	@Override
	protected SigningWorkErrorResponse invokeAuthenticated(
			SigningWorkErrorRequest request) throws Exception {
		SigningWorkErrorResponse response = new SigningWorkErrorResponse();
		String workID = request.getWorkID();
		String errorDetails = request.getErrorDetails();
		// A report missing either the work id or the details is dropped silently and still gets an
		// empty response.
		if (workID != null && errorDetails != null) {
			Logger logger = Logger.getLogger(getClass().getName());
			logger.log(
					Level.SEVERE,
					MessageFormat
							.format("Error while signing installer for work id {0} with error: {1}",
									workID, errorDetails));
			// Uses the same queue call as a finalization that ends in ERROR, passing the agent's
			// raw error text as the reason.
			SigningQueueService.getInstance().rescheduleWorkOnError(workID,
					request.getAuthentication().getUser(), errorDetails);
		}
		return response;

	}

}
