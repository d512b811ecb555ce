package com.privavik.pulse.server.delivery.extension.user;

import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;

/**
 * Defines the response for an external search request.
 */
public final class DeliveryExternalUserSearchResponse
{
    DeliveryExternalUserSearchResponse(IStatus status, SortedSet<DeliveryExternalUser> externalUsers){
        this.status = status;
        this.users = externalUsers;
    }

    /**
     * Gets the status of the response.
     * <ul>
     * <li>OK: A set of users was returned.</li>
     * <li>WARNING: No users were found with the given search query. See message
     * for details.</li>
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
        // Null for WARNING and ERROR responses.
        return users;
    }

    private final IStatus status;
    private final SortedSet<DeliveryExternalUser> users;
}
