/*
 * Declares the typed context for an authentication step. It carries the chosen mode, the login,
 * display name and password, a logged-in flag, an optional invitation, the previous attempt's
 * result text, the response and an RSA public key, each with a getter and a setter.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

import java.security.interfaces.RSAPublicKey;

public interface IAuthenticationContext extends ITypedContext {
    /**
     * Only two modes are defined, LOGIN and REGISTER.
     */
    public static enum AuthenticationMode {
        LOGIN, REGISTER
    }
    
    public void setMode(AuthenticationMode mode);
    public AuthenticationMode getMode();

    public void setLogin(String login);
    public String getLogin();

    public void setDisplayName(String displayName);
    public String getDisplayName();
    
    public void setPassword(String password);
    public String getPassword();
    
    public boolean isLoggedIn();
    public void setLoggedIn(boolean loggedIn);

    public ClientInvitation getInvitationIfApplicable();
    public void setInvitationIfApplicable(ClientInvitation invitation);
    
    public String getPreviousAttemptResult();
    public void setPreviousAttemptResult(String result);
    
    public IAuthenticationResponse getResponse();
    public void setResponse(IAuthenticationResponse response);
    
    /**
     * Uses the standard java.security RSAPublicKey type.
     */
    public RSAPublicKey getPublicKey();
    public void setPublicKey(RSAPublicKey key);
}
