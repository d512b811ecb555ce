package com.privavik.pulse.server.delivery.extension.user;

/**
 * The root of all external user requests.
 */
public abstract class DeliveryExternalUserRequest
{
    /**
     * Creates a new external user.
     * 
     * @param userID
     *            the user's userID
     * @return the external user
     */
    public DeliveryExternalUser newUser(String userID){
        // Rejects null and empty IDs, so every user built through a request has a non-empty
        // userID. A whitespace-only ID still passes.
        if (userID == null || userID.length() == 0){
            throw new IllegalArgumentException("a userID must be specified");
        }
        return new DeliveryExternalUser(userID);
    }
}
