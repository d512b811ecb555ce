/*
 * Declares the shared credential configuration keys: field labels, an error image, and error texts
 * for required, invalid, too-short, unmatched or non-email input. It also holds a minimum password
 * length and a flag for checking the email format. Both authentication modules list this set in
 * @ConfigurationConsumer. Within the callback page, only PASSWORD_LABEL and ERROR_IMAGE are read,
 * and its login label comes from AuthenticationCallbackKeys.LOGIN_LABEL rather than from this set.
 */
package com.privavik.pulse.installer.module.ui.authentication;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CredentialsKeys extends ConsumedKeySet
{
    public @KeyMeta(name = "credentials.login.label")   TextKey LOGIN_LABEL = new TextKey();
    public @KeyMeta(name = "credentials.name.label")   TextKey NAME_LABEL = new TextKey();
    public @KeyMeta(name = "credentials.password.label")   TextKey PASSWORD_LABEL = new TextKey();
    public @KeyMeta(name = "credentials.confirm.label")   TextKey CONFIRM_LABEL = new TextKey();

    /**
     * An ImageKey, unlike the text keys; the callback page uses it as the icon of its
     * invalid-credentials notification.
     */
    public @KeyMeta(name = "credentials.error.image")   ImageKey ERROR_IMAGE = new ImageKey();
    
    public @KeyMeta(name = "credentials.error.login.required")   TextKey ERROR_LOGIN_REQUIRED = new TextKey();
    public @KeyMeta(name = "credentials.error.name.required")   TextKey ERROR_NAME_REQUIRED = new TextKey();
    public @KeyMeta(name = "credentials.error.invalid.login")   TextKey ERROR_INVALID_LOGIN = new TextKey();
    public @KeyMeta(name = "credentials.error.invalid.password")   TextKey ERROR_INVALID_PASSWORD = new TextKey();
    public @KeyMeta(name = "credentials.error.password.too.short")   TextKey ERROR_PASSWORD_TOO_SHORT = new TextKey();
    public @KeyMeta(name = "credentials.error.password.required")   TextKey ERROR_PASSWORD_REQUIRED = new TextKey();
    public @KeyMeta(name = "credentials.error.confirm.required")   TextKey ERROR_CONFIRM_REQUIRED = new TextKey();
    public @KeyMeta(name = "credentials.error.confirm.dont.match")   TextKey ERROR_CONFIRM_DONT_MATCH = new TextKey();
    public @KeyMeta(name = "credentials.error.login.not.an.email")   TextKey ERROR_LOGIN_NOT_AN_EMAIL = new TextKey();
    
    /**
     * An IntegerKey, so this setting holds a number rather than text.
     */
    public @KeyMeta(name = "credentials.password.min.length")   IntegerKey PASSWORD_MINIMUM_LENGTH = new IntegerKey();
    
    /**
     * A BooleanKey that holds an on/off setting for the email format check.
     */
    public @KeyMeta(name = "credentials.validate.email.format")   BooleanKey VALIDATE_EMAIL_FORMAT = new BooleanKey();
}
