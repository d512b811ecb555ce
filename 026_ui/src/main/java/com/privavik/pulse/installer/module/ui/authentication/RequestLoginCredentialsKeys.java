/*
 * Declares the keys for the login credentials request: page title and message, register link text,
 * a boolean that allows registration, and the title and message for registering.
 * RequestLoginCredentialsModule lists this set in @ConfigurationConsumer together with
 * CredentialsKeys.
 */
package com.privavik.pulse.installer.module.ui.authentication;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface RequestLoginCredentialsKeys extends ConsumedKeySet
{
    public @KeyMeta( name = "request.login.credentials.title" ) TextKey LOGIN_TITLE = new TextKey();
    public @KeyMeta( name = "request.login.credentials.message" ) TextKey LOGIN_MESSAGE = new TextKey();
    
    public @KeyMeta( name = "request.login.credentials.register" ) TextKey REGISTER_LINK = new TextKey();
    
    public @KeyMeta( name = "request.login.credentials.allow.registration" ) BooleanKey ALLOW_REGISTRATION = new BooleanKey();
    public @KeyMeta( name = "request.login.credentials.register.title" ) TextKey REGISTER_TITLE = new TextKey();
    public @KeyMeta( name = "request.login.credentials.register.message" ) TextKey REGISTER_MESSAGE = new TextKey();
}
