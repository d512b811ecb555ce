package com.privavik.pulse.server.delivery.extension.user;

/**
 * Defines the different capabilities supported by external users. These
 * capabilities define what is allowed within look-up
 * for any extensions implementing <code>DeliveryExternalUsersExtension</code>.
 */
public enum ExternalUserCapability
{    
    /**
     * Defines if the external users implementation may lookup an external user
     * by userID.
     */
    USER_LOOKUP,
        
    /**
     * Defines if the external users implementation may provide system admin membership for a user.
     */
    SYSTEM_ADMIN_MANAGEMENT,
    
}
