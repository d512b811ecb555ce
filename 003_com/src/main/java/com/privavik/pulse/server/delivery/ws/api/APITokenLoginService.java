/*
 * Exchanges a token hash and a passphrase hash for a signed authentication key by delegating to
 * `APITokenService.authenticateAPIViaToken`. It extends the plain servlet base rather than the
 * authenticated one, so callers need no key beforehand. A null result, from an unknown pair, an
 * unreadable tokens file or a missing data directory, becomes an error status with no
 * authentication set.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginResponse;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.internal.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Service for the trading of API token to an authentication key
 */
public class APITokenLoginService
        extends
        DeliveryWebServiceServlet<APITokenLoginRequest, APITokenLoginResponse> {
    /**
     * Provide a default version identifier for serialization
     */
    private static final long serialVersionUID = -8397577356773574787L;

    /**
     * Default constructor
     */
    public APITokenLoginService() {
        super(APITokenLoginRequest.class);
    }

    @Override
    protected APITokenLoginResponse invoke(APITokenLoginRequest aRequest)
            throws Exception {
        APITokenLoginResponse response = new APITokenLoginResponse();
        AuthenticationKey auth = APITokenService.authenticateAPIViaToken(
                aRequest.getTokenHash(), aRequest.getPassphraseHash());
        if (auth == null) {
            response.setStatus(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Invalid token or passphrase provided"));
        } else {
            response.setStatus(Status.OK_STATUS);
            response.setAuthentication(auth);
        }
        return response;
    }
}
