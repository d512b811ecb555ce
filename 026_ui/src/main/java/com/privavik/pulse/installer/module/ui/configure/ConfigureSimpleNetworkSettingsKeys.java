/*
 * Declares the text and image keys for the simple network settings step. They cover the page
 * title, the description and the field labels for server, port, user name and password. They also
 * cover errors and warnings for missing or invalid values, the title, description and message of a
 * progress display, and messages and images for the no-connectivity and proxy-authentication
 * cases. ConfigureSimpleNetworkSettingsModule names this set in its ConfigurationConsumer
 * annotation.
 */
package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ConfigureSimpleNetworkSettingsKeys extends ConsumedKeySet {
	
	/**
	 * As interface fields, every key is implicitly public static final, so each constant is one
	 * shared instance identified by its KeyMeta name.
	 */
	@KeyMeta(name = "configure.simple.network.settings.title")
	TextKey TITLE = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.description")
	TextKey DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.user.name")
	TextKey USER_NAME = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.password")
	TextKey PASSWORD = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.error.server.is.required")
	TextKey ERROR_SERVER_IS_REQUIRED = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.error.not.valid.server")
	TextKey ERROR_NOT_VALID_SERVER = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.error.port.is.required")
	TextKey ERROR_PORT_IS_REQUIRED = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.warning.user.name.is.often.required")
	TextKey WARNING_USER_NAME_IS_OFTEN_REQUIRED = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.warning.password.is.often.required")
	TextKey WARNING_PASSWORD_IS_OFTEN_REQUIRED = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.server")
	TextKey SERVER = new TextKey();
	
	@KeyMeta(name = "configure.simple.network.settings.port")
	TextKey PORT = new TextKey();

	@KeyMeta(name = "configure.simple.network.settings.error.username.or.password.required")
	TextKey ERROR_USERNAME_OR_PASSWORD_REQUIRED = new TextKey();

    @KeyMeta(name = "configure.simple.network.settings.progress.title")
    TextKey PROGRESS_TITLE = new TextKey();
    
    @KeyMeta(name = "configure.simple.network.settings.progress.description")
    TextKey PROGRESS_DESCRIPTION = new TextKey();
    
    @KeyMeta(name = "configure.simple.network.settings.progress.message")
    TextKey PROGRESS_MESSAGE = new TextKey();

    /**
     * The credentials messages and the details messages and images come in parallel pairs for the
     * no-connectivity and authentication cases.
     */
    @KeyMeta(name = "configure.simple.network.settings.credentials.no.connectivity.message")
    TextKey CREDENTIALS_NO_CONNECTIVITY_MESSAGE = new TextKey();
    
    @KeyMeta(name = "configure.simple.network.settings.credentials.proxy.auth.required.message")
    TextKey CREDENTIALS_PROXY_AUTH_REQUIRED_MESSAGE = new TextKey();
    
    /**
     * The two ImageKey constants are the only non-text keys here; all the others are TextKey.
     */
    @KeyMeta(name = "configure.simple.network.settings.details.no.connectivity.image")
    ImageKey DETAILS_NO_CONNECTIVITY_IMAGE = new ImageKey();
    
    @KeyMeta(name = "configure.simple.network.settings.details.authentication.required.image")
    ImageKey DETAILS_AUTHENTICATION_REQUIRED_IMAGE = new ImageKey();
    
    @KeyMeta(name = "configure.simple.network.settings.details.no.connectivity.message")
    TextKey DETAILS_NO_CONNECTIVITY_MESSAGE = new TextKey();
    
    /**
     * The constant name says proxy auth, but its key name ends in
     * details.authentication.required.message, pairing it with
     * DETAILS_AUTHENTICATION_REQUIRED_IMAGE; search by the key name string when tracing its use.
     */
    @KeyMeta(name = "configure.simple.network.settings.details.authentication.required.message")
    TextKey DETAILS_PROXY_AUTH_REQUIRED_MESSAGE = new TextKey();
                
}
