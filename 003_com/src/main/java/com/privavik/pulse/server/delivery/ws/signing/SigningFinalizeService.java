/*
 * Finalizes work after a signing agent has uploaded its result. The upload id is resolved to a
 * file, and the work id to the work that the queue still reports as currently running. That work
 * then processes the file. The returned status decides the queue calls: OK or WARNING increments
 * the signing count and passes the work to removeCurrentlySigning, while ERROR is logged and
 * passed to rescheduleWorkOnError. The status is then echoed to the caller.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.signing.SigningFinalizeWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningFinalizeWorkResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.internal.FileUploadRegistry;

import java.io.File;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;

/**
 * Uploaded file by signer needs finalization - this implementation executes
 * the finalization
 * <p/>
 */
public class SigningFinalizeService
		extends
		AuthenticatedAdminWebService<SigningFinalizeWorkRequest, SigningFinalizeWorkResponse> {

	private static final long serialVersionUID = 6034486267342890753L;

	public SigningFinalizeService() {
		super(SigningFinalizeWorkRequest.class);
	}

	@Override
	protected ClientAuthorization getAuthorization(
			SigningFinalizeWorkRequest req, AuthenticationKey authKey) {
		// Admits only keys authorized for the signing service restriction.
		return authKey
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_SIGNING_SERVICE,
						req);
	}

	@Override
	protected SigningFinalizeWorkResponse invokeAuthenticated(
			SigningFinalizeWorkRequest request) throws Exception {
		SigningFinalizeWorkResponse response = new SigningFinalizeWorkResponse();
		String workID = request.getWorkID();
		File uploadedFile = FileUploadRegistry.getLocationFor(request
				.getUploadID());

		ISigningWork work = SigningQueueService.getInstance()
				.getCurrentlyRunning(workID);
		// An unknown or no-longer-running work id leaves the response without any status.
		if (work != null) {
			IStatus result = work.performWork(uploadedFile);
			// matches tests the severity bits, so a WARNING result counts as completed just like
			// OK.
			if (result.isOK() || result.matches(IStatus.WARNING)) {
				// signing completed on server side, possibly with warnings
				SigningQueueService.getInstance().incrementSigningCount();
				SigningQueueService.getInstance().removeCurrentlySigning(work);
			} else if (result.matches(IStatus.ERROR)) {
				// we need to reject the solution from current agent - this
				// means we will reschedule the work to make sure another agent
				// can do it
				DeliveryLog
						.io()
						.log(Level.INFO,
								"Error while finalizing work: "
										+ result.getMessage());
				SigningQueueService.getInstance().rescheduleWorkOnError(workID,
						request.getAuthentication().getUser(),
						result.toString());
			}
			// With any other severity, such as CANCEL, neither queue call above is made and only
			// the status goes back.
			response.setStatus(result);
		}

		return response;
	}

}
