package com.privavik.pulse.server.delivery.extension.user;

import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An external user lookup request made by Pulse.
 */
public final class DeliveryExternalUserLookupRequest extends DeliveryExternalUserRequest
{
    /**
     * Constructor.
     * 
     * @param userIDs
     *            set of userIDs to search by
     */
    public DeliveryExternalUserLookupRequest(SortedSet<String> userIDs){
        // The set is stored as passed, not copied, so later changes to the caller's set show
        // through getUserIDs().
        this.userIDs = userIDs;
    }


    /**
     * Returns the userIDs to lookup in the external system.
     * 
     * @return the userIDs to search
     */
    public SortedSet<String> getUserIDs(){
        return userIDs;
    }



    /**
     * Returns a new successful response.
     * 
     * @param externalUsers
     *            the found users
     * @return the response
     */
    public DeliveryExternalUserLookupResponse newSuccessResponse(
            SortedSet<DeliveryExternalUser> externalUsers){
        // The extension may pass an empty set here, and the status is still OK.
        return new DeliveryExternalUserLookupResponse(Status.OK_STATUS, externalUsers);
    }



    /**
     * Returns a new response for indicating an error during the request.
     * 
     * @param internalMsg
     *            the message to log
     * @param ex
     *            if not null, the exception to log
     * @return the response
     */
    public DeliveryExternalUserLookupResponse newErrorResponse(String internalMsg, Throwable ex){
        // Unlike the authentication responses, this status has no plugin-specific code. The user
        // set is null, so callers must check the status before reading getUsers().
        return new DeliveryExternalUserLookupResponse(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.extension",
                internalMsg, ex), null);
    }

    private final SortedSet<String> userIDs;
}
