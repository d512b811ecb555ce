package com.privavik.pulse.server.delivery.extension.user;

import org.eclipse.core.runtime.IStatus;

/**
 * Defines the response for validating an external user.
 */
public final class DeliveryExternalUserAuthenticateResponse
{
    /**
     * Package-private, so instances come only from the request factory methods. Of those, only the
     * OK response carries a user.
     */
    DeliveryExternalUserAuthenticateResponse(IStatus status, DeliveryExternalUser user)
    {
        this.status = status;
        this.user = user;
    }

    /**
     * Gets the status of the response.
     * <ul>
     * <li>OK: The user was found i.e. return the complete user with domain
     * information.</li>
     * <li>WARNING: The user or password was invalid; the code defines which.</li>
     * <li>ERROR: The request failed.</li>
     * </ul>
     * 
     * @return the status
     */
    public IStatus getStatus() {
        return status;
    }

    public DeliveryExternalUser getUser()
    {
        // Null for WARNING and ERROR responses.
        return user;
    }

    private final IStatus status;
    private final DeliveryExternalUser user;
}
