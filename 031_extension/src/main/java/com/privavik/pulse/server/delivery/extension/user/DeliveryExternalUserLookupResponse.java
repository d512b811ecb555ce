package com.privavik.pulse.server.delivery.extension.user;

import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;

/**
 * Defines the response for an external lookup request.
 */
public final class DeliveryExternalUserLookupResponse
{
    /**
     * Package-private, so responses come only from the request factory methods.
     */
    DeliveryExternalUserLookupResponse(IStatus status, SortedSet<DeliveryExternalUser> externalUsers){
        this.status = status;
        this.users = externalUsers;
    }

    /**
     * Gets the status of the response.
     * <ul>
     * <li>OK: A set of users was returned.</li>
     * <li>ERROR: The request failed; see message for details.</li>
     * </ul>
     * 
     * @return the status
     */
    public IStatus getStatus(){
        return status;
    }

    /**
     * Returns the users found.
     * 
     * @return the users
     */
    public SortedSet<DeliveryExternalUser> getUsers(){
        // Null when the status is ERROR.
        return users;
    }

    private final IStatus status;
    private final SortedSet<DeliveryExternalUser> users;
}
