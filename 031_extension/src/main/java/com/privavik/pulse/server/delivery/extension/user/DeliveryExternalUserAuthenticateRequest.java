package com.privavik.pulse.server.delivery.extension.user;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Asks the extension to check one userID and password. The factory methods below are the only way
 * outside this package to build a response, because the response constructor is package-private.
 */
public final class DeliveryExternalUserAuthenticateRequest extends DeliveryExternalUserRequest
{

    private String userID;
    private final char[] password;

    public DeliveryExternalUserAuthenticateRequest(String userID, char[] password){
        this.userID = userID;
        // The password array is kept as passed, not copied, so the caller and the extension share
        // the same array.
        this.password = password;
    }

    /**
     * Returns the userID.
     *
     * @return the userID
     */
    public String getUserID(){
        return userID;
    }

    /**
     * Gets the password entered.
     *
     * @return the password entered during authentication
     */
    public char[] getUserPassword(){
        return password;
    }

    /**
     * Returns a default successful response.
     *
     * @return the response
     */
    public DeliveryExternalUserAuthenticateResponse newSuccessResponse(DeliveryExternalUser externalUser){
        return new DeliveryExternalUserAuthenticateResponse(Status.OK_STATUS, externalUser);
    }

    public DeliveryExternalUserAuthenticateResponse newInvalidUserResponse(String message){
        // An unknown user and a wrong password are both WARNING. They differ only by code, 100
        // here and 101 below, so callers must compare getCode() and not just the severity.
        return new DeliveryExternalUserAuthenticateResponse(new Status(IStatus.WARNING, "com.privavik.pulse.server.delivery.extension",
                100, message, null), null);
    }

    public DeliveryExternalUserAuthenticateResponse newInvalidPasswordResponse(String message){
        return new DeliveryExternalUserAuthenticateResponse(new Status(IStatus.WARNING, "com.privavik.pulse.server.delivery.extension",
                101, message, null), null);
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
    public DeliveryExternalUserAuthenticateResponse newErrorResponse(String internalMsg,
            Throwable ex){
        // Errors use code 103 and carry no user.
        return new DeliveryExternalUserAuthenticateResponse(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery.extension",
                103, internalMsg, ex), null);
    }
}
