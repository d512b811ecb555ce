/*
 * Hands signing work to a polling agent, holding the request open up to the agent's timeout while
 * the queue has nothing. A work item must carry a download path, id, script arguments and signing
 * class name. It is then copied into the response together with a URL for the signing jar.
 * Failures become ERROR statuses. Unless the agent is unregistered or an unexpected exception
 * occurred, the agent's signer entry supplies its OS so module information can be added.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.signing.InvalidSigningWork;
import com.privavik.pulse.common.delivery.ws.signing.Misconfigured;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkResponse;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Signer will poll for signing work using this service
 * <p/>
 */
public class SigningGetWorkService

		extends
		AuthenticatedAdminWebService<SigningGetWorkRequest, SigningGetWorkResponse> {

	private static final long serialVersionUID = -5288763188079192390L;

	public SigningGetWorkService() {
		super(SigningGetWorkRequest.class);
	}

	@Override
	protected ClientAuthorization getAuthorization(SigningGetWorkRequest req,
			AuthenticationKey authKey) {
		return authKey
				.isAuthorized(
						AuthenticationRestriction.AuthenticationRestrictionType.AUTHORIZE_SIGNING_SERVICE,
						req);
	}

	@Override
	protected SigningGetWorkResponse invokeAuthenticated(
			SigningGetWorkRequest request) throws Exception {
		SigningGetWorkResponse response = new SigningGetWorkResponse();

		String user = request.getAuthentication().getUser();
		// Cleared for an unregistered agent or an unexpected exception; those responses get no
		// module information.
		boolean autorefresh = true;

		try {
			ISigningWork work = SigningQueueService.getInstance().getWork(user);
			int timeOut = request.getTimeOut();
			long start = System.currentTimeMillis();
			// The 1000L keeps the millisecond product in long arithmetic, so a large timeout
			// cannot overflow int. With a timeout of 30 the queue is asked once, then about once
			// per second for roughly 30 more seconds.
			while (work == null
					&& System.currentTimeMillis() - start <= timeOut * 1000L) {
				// long polling on potentially waiting signing work
				try {
					// An interrupted sleep just ends early, and the next poll still runs.
					Thread.sleep(1000);
				} catch (Exception e) {
					// ignoring - no big problem if this is interrupted
				}
				work = SigningQueueService.getInstance().getWork(user);
			}

			// Status and flags are set before the null check, so an OK response without a work id
			// means no work arrived.
			response.setRegisteredOnServer(new FlagValue());
			response.setStatus(Status.OK_STATUS);
			response.setSigningInformation(new FlagValue());

			if (work == null) {
				// Returns before the module step at the end, so an empty poll never carries module
				// information.
				return response;
			}
			if (work.getDownloadPath() == null || work.getId() == null
					|| work.getScriptArguments() == null
					|| work.getSigningClassName() == null) {
				// Only a missing download path is logged here; every incomplete case falls to the
				// InvalidSigningWork handler below.
				if (work.getDownloadPath() == null) {
					DeliveryLog
							.io()
							.log(Level.SEVERE,
									MessageFormat.format(
											"Invalid work with id {0}",
											work.getId()));
				}
				throw new InvalidSigningWork(
						"There is no valid work for agent");
			}
			DeliveryLog.io().log(
					Level.INFO,
					MessageFormat.format(
							"Download path for work {0} is at {1}",
							work.getId(), work.getDownloadPath()));
			DeliveryLog.io().log(
					Level.INFO,
					MessageFormat.format("Assigning work {0} to agent {1}",
							work.getId(), user));
			DeliveryLog.io().log(
					Level.INFO,
					MessageFormat.format("File to sign {0}",
							work.getSourceFile().getAbsolutePath()));
			response.setDownloadURI(work.getDownloadPath());
			response.setWorkID(work.getId());
			// Builds the jar URL as the signing/retrieve endpoint of the build service followed by
			// /<work id>/signingjar.
			response.setJarToUseURI(MessageFormat.format("{0}/{1}/signingjar",
					DeliveryURLService.getURLTo(WSType.WSBUILD,
							"signing/retrieve"), work.getId()));
			response.setArguments(work.getScriptArguments());
			response.setClassEntryPoint(work.getSigningClassName());
		} catch (AgentNotRegistered e) {
			autorefresh = false;
			// Set again because getWork can throw before the flags above are assigned.
			response.setSigningInformation(new FlagValue());
			DeliveryLog.io().log(Level.WARNING,
					"Signing agent not registered " + user);
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Signing agent not registered " + user, e));
			SigningQueueService.getInstance().notifyQueueSizeIfNeeded();
		} catch (Misconfigured m) {
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Misconfiguration of signing service", m));
		} catch (InvalidSigningWork f) {
			DeliveryLog.io().log(Level.WARNING,
					"There is no valid work for agent", f);
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"There is no valid work for agent", f));
		} catch (Exception e) {
			autorefresh = false;
			DeliveryLog.io().log(Level.SEVERE,
					"Low-level exception while retrieving signing work", e);
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Low-level exception while retrieving signing work", e));
		}

		if (autorefresh) {
			// Reached after assigning work or after a Misconfigured or InvalidSigningWork error; a
			// client id with no signer entry gets nothing added.
			InstallerSigner signerForClientId = SigningQueueService
					.getInstance().getSignerForClientId(user);
			if (signerForClientId != null) {
				AgentModuleRegistry.getInstance().contributeToResponse(
						response, request.getModuleDescriptorsSequenceID(),
						signerForClientId.getOs());
			}
		}

		return response;
	}

}
