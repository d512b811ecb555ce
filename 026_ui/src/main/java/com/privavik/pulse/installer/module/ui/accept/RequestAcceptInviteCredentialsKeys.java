/*
 * Declares the localized text keys used by the invite-acceptance credential pages: a title and a
 * message for each of the login and register pages, plus the inviter label. Each constant is a
 * TextKey whose lookup name is given by its KeyMeta annotation.
 */
package com.privavik.pulse.installer.module.ui.accept;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface RequestAcceptInviteCredentialsKeys extends ConsumedKeySet
{
	// login page 
	@KeyMeta(name="accept.invite.credentials.login.title")	
	TextKey LOGIN_TITLE = new TextKey(); 
	
	@KeyMeta(name="accept.invite.credentials.login.message")	
	TextKey LOGIN_MESSAGE = new TextKey(); 

	// register page
	@KeyMeta(name="accept.invite.credentials.register.title")
	TextKey REGISTER_TITLE = new TextKey();
	
	@KeyMeta(name="accept.invite.credentials.register.message")
	TextKey REGISTER_MESSAGE = new TextKey();

	// inviter label
	@KeyMeta(name="accept.invite.credentials.inviter.label")
	TextKey INVITER_LABEL = new TextKey();
}
