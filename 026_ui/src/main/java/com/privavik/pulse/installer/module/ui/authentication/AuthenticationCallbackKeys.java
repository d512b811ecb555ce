/*
 * Declares the configuration text keys for the authentication callback page: title, body message,
 * location label, login label, the invalid-credentials notice and the two empty-field warnings.
 * Each constant is a TextKey whose configuration name is set by its @KeyMeta annotation. The page
 * passes these keys to its toolkit, or to the configuration context, to get the text it shows.
 */
package com.privavik.pulse.installer.module.ui.authentication;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface AuthenticationCallbackKeys extends ConsumedKeySet
{
    public @KeyMeta(name = "authentication.callback.credentials.title")   TextKey AUTHENTICATION_TITLE = new TextKey();
    
    public @KeyMeta(name = "authentication.callback.credentials.message")   TextKey AUTHENTICATION_MESSAGE = new TextKey();
    
    /**
     * The page shows this only when the context already holds credentials for the requested
     * location.
     */
    public @KeyMeta(name = "authentication.callback.invalid.credentials.message")   TextKey INVALID_CREDENTIALS_MESSAGE = new TextKey();

    public @KeyMeta(name = "authentication.callback.warning.password.usually.required")   TextKey WARNING_PASSWORD_USUALLY_REQUIRED = new TextKey();
    
    public @KeyMeta(name = "authentication.callback.warning.user.name.usually.required")   TextKey WARNING_USER_NAME_USUALLY_RQUIRED = new TextKey();

    public @KeyMeta(name = "authentication.callback.location.message")   TextKey LOCATION = new TextKey();
    
    public @KeyMeta(name = "authentication.callback.login.label")   TextKey LOGIN_LABEL = new TextKey();
}
