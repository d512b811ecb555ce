/*
 * Guards every admin web service call with a fixed sequence of checks before the subclass's own
 * handler runs. The request must carry authentication, the key and user must pass the shared
 * authentication service, and then the subclass rates the caller's authorization. Because invoke
 * is final, no subclass can skip or reorder these steps, and only requests that pass all of them
 * reach invokeAuthenticated.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;

import java.util.logging.Level;

public abstract class AuthenticatedAdminWebService<E extends AuthenticatedWebServiceRequest<F>, F extends IDeliveryWebServiceResponse>
        extends DeliveryWebServiceServlet<E, F> {
    private static final long serialVersionUID = -6017292066738983173L;

    protected AuthenticatedAdminWebService(Class<? extends E> reqClass) {
        super(reqClass);
    }

    @Override
    public final F invoke(E request) throws Exception {
        if (request.getAuthentication() == null) {
            throw new InvalidCredentialsException("No authentication information provided");
        }
        authenticate(request.getAuthentication());
        ClientAuthorization auth = getAuthorization(request, request.getAuthentication());
        // Only UNAUTHORIZED and EXPIRED_CLIENT are refused, each logged as a warning before it
        // throws. Any other value leaves the switch, and the request is served.
        switch (auth) {
        case UNAUTHORIZED:
            DeliveryLog.admin().log(Level.WARNING,
                    "User {0} attempted to access restricted service {1}",
                    new Object[] { request.getAuthentication().getUser(), getClass().getSimpleName() });
            throw new InvalidCredentialsException(
                    "You are not authorized to access this service");
        case EXPIRED_CLIENT:
            DeliveryLog.admin().log(Level.WARNING,
                    "User {0} using expired client version {1}",
                    new Object[] { request.getAuthentication().getUser(), request.getClientVersion() });
            throw new ExpiredClientException(
                    "Your client has expired, please update your client to continue");
        }
        return invokeAuthenticated(request);
    }

    /**
     * A missing key or user fails at once. A false result from verify, and any other exception
     * raised inside it, both end as InvalidCredentialsException; for the exception case, a fixed
     * message replaces the original error.
     */
    protected void authenticate(AuthenticationKey auth) throws InvalidCredentialsException {
        if (auth.getKey() == null || auth.getUser() == null) {
            throw new InvalidCredentialsException("Missing authentication information in request");
        }
        try {
            if (!AuthenticationService.getInstance().verify(auth)) {
                throw new InvalidCredentialsException("Invalid user or authentication key in request");
            }
        } catch (InvalidCredentialsException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidCredentialsException("Corrupt authentication key in request");
        }
    }

    protected abstract ClientAuthorization getAuthorization(E request,
            AuthenticationKey authentication);

    protected abstract F invokeAuthenticated(E request) throws Exception;
}
