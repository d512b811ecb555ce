package com.privavik.pulse.server.delivery.extension.user;

/**
 * A user of the external system, built through {@link DeliveryExternalUserRequest#newUser(String)}.
 * Users are ordered by userID, so a set holds each userID once.
 */
public final class DeliveryExternalUser implements Comparable<DeliveryExternalUser>
{
    DeliveryExternalUser(String userID){
        this.userID = userID;
    }

    public String getUserID(){
        return userID;
    }

    public String getDisplayName(){
        return displayName;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    /**
     * Read only when the extension supports {@link ExternalUserCapability#SYSTEM_ADMIN_MANAGEMENT}.
     */
    public boolean isSystemAdmin(){
        return systemAdmin;
    }

    public void setSystemAdmin(boolean systemAdmin){
        this.systemAdmin = systemAdmin;
    }

    public void setEmailAddress(String emailAddress){
        this.emailAddress = emailAddress;
    }

    @Override
    public int compareTo(DeliveryExternalUser other){
        return userID.compareTo(other.userID);
    }

    private final String userID;
    private String displayName;
    private boolean systemAdmin;
    private String emailAddress;
}
