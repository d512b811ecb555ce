/*
 * Declares the title and message text keys for the welcome page shown when an invitation is
 * accepted.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface AcceptInviteWelcomeKeys extends ConsumedKeySet {

	@KeyMeta(name = "accept.invite.welcome.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "accept.invite.welcome.message")
	TextKey MESSAGE = new TextKey();

}
