package com.privavik.pulse.server.delivery.extension.user;

import com.privavik.pulse.server.delivery.extension.IDeliveryServerExtension;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An extension that interfaces with an external system for authenticating,
 * searching, etc. of Pulse users against an external shared directory such as
 * LDAP, Active Directory, etc. This class serves as the base class of all
 * DeliveryServerUserExtension classes.
 *
 */
public abstract class DeliveryExternalUsersExtension implements IDeliveryServerExtension
{
    public DeliveryExternalUsersExtension(){
    }

    /**
     * Returns all of the capabilities specified by this extension.
     * @return the capabilities 
     */
    public abstract Set<ExternalUserCapability> getExternalUserCapabilities();
    
    /**
     * Checks to see if this extension supports one of the capabilities.
     * @param capability the capability
     * @return true if supported. false if not.
     */
    public boolean supports(ExternalUserCapability capability){
        // The capabilities are fetched again on every call. A null set counts as no capabilities,
        // so this returns false instead of throwing.
        Set<ExternalUserCapability> eucapabilities = getExternalUserCapabilities();
        if ( eucapabilities == null )
            return false;
        // How a null capability behaves here depends on the contains() of the set the subclass
        // returns.
        return eucapabilities.contains(capability);
    }
    
    /**
     * Validates a user with the given credentials.
     *
     * @param request the request
     * @return the response
     */
    public abstract DeliveryExternalUserAuthenticateResponse validateUser(DeliveryExternalUserAuthenticateRequest request);

    /**
     * This method allows for a search of all users within a shared external
     * source such as LDAP i.e. Active Directory etc. This method is only
     * called, if the {@link ExternalUserCapability#USER_LOOKUP} capability is
     * present in list of specified capabilities.
     * <p>
     * A request could be, for example, to perform an exact match on user name.
     * <ul>
     * <li>sample</li>
     * </ul>
     * <p>
     * Or, a request could perform a wild card match on user name, full name,
     * or nickname.
     * <ul>
     * <li>sample*</li>
     * </ul>
     * 
     * @param request
     *            the request
     * @return the response
     */
    public DeliveryExternalUserSearchResponse searchUsers(DeliveryExternalUserSearchRequest request){
        // The default returns ERROR instead of throwing. The message names USER_LOOKUP and the
        // concrete subclass, so an extension that advertises the capability without overriding
        // this method shows up in the logged status.
        return request.newErrorResponse("Not supported; do not specify in capabilities " + ExternalUserCapability.USER_LOOKUP
                + " or override method in " + getClass().getSimpleName(), null);
    }

    /**
     * This method allows for the lookup of an external user based on userID.
     * This method is only called, if the
     * {@link ExternalUserCapability#USER_LOOKUP} capability is present in list
     * of specified capabilities.
     *
     * @param request the request
     * @return the response
     */
    public DeliveryExternalUserLookupResponse lookupUsers(DeliveryExternalUserLookupRequest request){
        // Same default as searchUsers: an ERROR status with a null user set and no exception.
        return request.newErrorResponse("Not supported; do not specify in capabilities " + ExternalUserCapability.USER_LOOKUP
                + " or override method in " + getClass().getSimpleName(), null);
    }



    /**
     * Looks up admins among the external users with the given userIDs. The
     * default implementation returns an error response.
     *
     * @param request the request
     * @return the response
     */
    public DeliveryExternalUserLookupResponse lookupAdmins(DeliveryExternalUserLookupRequest request){
        // Also an ERROR with a null user set until a subclass overrides this method.
        return request.newErrorResponse("Not supported; do not specify in capabilities " + ExternalUserCapability.USER_LOOKUP
                + " or override method in " + getClass().getSimpleName(), null);
    }

    /**
     * Logs the given message at the specified level. If the message contains
     * any password, it must be pre-filtered first. This implementation will
     * not filter the message.
     * 
     * @param level
     *            the level to log the message at
     * @param message
     *            the message
     */
    public void log(Level level, String message){
        // All three overloads log under the logger named after this base class, not the subclass,
        // so output from every extension lands in one category. Messages are passed on unfiltered.
        Logger.getLogger(DeliveryExternalUsersExtension.class.getName()).log(level, message);
    }

    /**
     * Logs the given message at the specified level. If the message contains
     * any password, it must be pre-filtered first It is recommended to log a
     * custom message based on the error code. This implementation will not
     * filter the message.
     * 
     * @param level
     *            the level to log the message at
     * @param message
     *            the message
     * @param t
     *            the exception to log
     */
    public void log(Level level, String message, Throwable t){
        // The throwable is attached to the log record, and its stack trace is printed only if the
        // handler's formatter does so.
        Logger.getLogger(DeliveryExternalUsersExtension.class.getName()).log(level, message, t);
    }

    /**
     * Logs the given message at the specified level. If the message contains
     * any password, it must be pre-filtered first No argument filtering occurs
     * in this method.
     * 
     * @param level
     *            the level to log the message at
     * @param message
     *            the message
     * @param params
     *            an array of parameters
     */
    public void log(Level level, String message, Object... params){
        // A single Throwable argument binds to the overload above, not to params, because Java
        // picks non-varargs overloads first. Params fill {0}-style placeholders when the record is
        // formatted.
        Logger.getLogger(DeliveryExternalUsersExtension.class.getName()).log(level, message, params);
    }
}
