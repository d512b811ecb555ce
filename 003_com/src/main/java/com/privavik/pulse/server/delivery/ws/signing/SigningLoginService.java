/*
 * Logs a signing agent in with a token hash and a passphrase hash, then registers it as a signer.
 * Unlike the other signing endpoints it needs no prior authentication; the key it returns comes
 * from the token check itself. Empty credentials and a failed token check each return an ERROR
 * status with its own code, before any registration happens.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginResponse;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.api.APITokenService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse2.client.common.PulseBuild;

import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Signing agent login service - this uses token login to service for now
 * <p/>
 */
public class SigningLoginService
		extends
		DeliveryWebServiceServlet<SigningLoginRequest, SigningLoginResponse> {

	private static final long serialVersionUID = 4452841603112001053L;
	/**
	 * Status codes that let the agent tell missing credentials apart from a rejected token.
	 */
	private static final int TOKEN_REQUIRED_ERROR = -1250;
	private static final int TOKEN_INVALID_ERROR = -1251;

	public SigningLoginService() {
		super(SigningLoginRequest.class);
	}

	@Override
	protected SigningLoginResponse invoke(SigningLoginRequest request)
			throws Exception {
		SigningLoginResponse response = new SigningLoginResponse();
		response.setStatus(Status.OK_STATUS);
		// Null and empty are both treated as missing for either hash.
		if (request.getTokenHash() == null || request.getTokenHash().length() == 0
				|| request.getPassphraseHash() == null || request.getPassphraseHash().length() == 0) {
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					TOKEN_REQUIRED_ERROR,
					"Token and passphrase required", null));
			return response;
		}
		
		AuthenticationKey key = APITokenService.authenticateSignerViaToken(request.getTokenHash(), 
				request.getPassphraseHash(), request.getClientUUID());		
		if (key == null) {
			response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					TOKEN_INVALID_ERROR, 
					"Invalid token or passphrase provided",
					null));
			return response;
		}

		response.setAuthentication(key);
		// The version lookup is best effort: a failure is only logged, and the login still
		// succeeds without a server version.
		try {
			String version = PulseBuild.getVersion(new String[] {
					"com.privavik.pulse.server.delivery.ws",
					"com.privavik.pulse.server.delivery" }).toString();
			response.setServerVersion(version);
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Could not determine server version", e);
		}
		AgentModuleRegistry.getInstance().contributeToResponse(response,
				request.getOperatingSystem());

		// Registration comes last, so only agents that passed the token check are added, with
		// their client UUID, capabilities and OS.
		SigningQueueService.getInstance().addSigner(
				new InstallerSigner(request.getClientUUID(), null, request
						.getCapabilities(), request.getOperatingSystem()));

		return response;
	}

}
