package com.privavik.pulse.server.delivery.extension.user;

import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An external user search request made by Pulse.
 */
public final class DeliveryExternalUserSearchRequest extends DeliveryExternalUserRequest
{
    /**
     * Constructor.
     * 
     * @param searchQuery
     *            the search query
     */
    public DeliveryExternalUserSearchRequest(String searchQuery){
        // The query is stored unchecked, and null is accepted. Wildcard handling such as "sample*"
        // is left to the extension.
        this.searchQuery = searchQuery;
    }

    /**
     * Returns the search query.
     * 
     * @return the search query
     */
    public String getSearchQuery(){
        return searchQuery;
    }

    /**
     * Returns a new response for indicating that users that were found during
     * the request.
     * 
     * @param externalUsers
     *            the users that were found
     * @return the response
     */
    public DeliveryExternalUserSearchResponse newFoundResponse(
            SortedSet<DeliveryExternalUser> externalUsers){
        // OK with whatever set the extension passes, including an empty one.
        return new DeliveryExternalUserSearchResponse(Status.OK_STATUS, externalUsers);
    }

    /**
     * Returns a new response for indicating that no matches were found during
     * the request.
     * 
     * @param msg
     *            the message to log
     * @return the response
     */
    public DeliveryExternalUserSearchResponse newNoMatchesResponse(String msg){
        // No matches is a WARNING with a null user set rather than OK with an empty set. Callers
        // must check the status before calling getUsers().
        return new DeliveryExternalUserSearchResponse(new Status(IStatus.WARNING, "com.privavik.pulse.server.delivery.extension",
                msg), null);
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
    public DeliveryExternalUserSearchResponse newErrorResponse(String internalMsg, Throwable ex){
        // Same shape as the no-matches response but at ERROR severity. The exception is attached
        // only if it is non-null.
        return new DeliveryExternalUserSearchResponse(new Status(IStatus.ERROR,
                "com.privavik.pulse.server.delivery.extension", internalMsg, ex), null);
    }

    private final String searchQuery;
}
