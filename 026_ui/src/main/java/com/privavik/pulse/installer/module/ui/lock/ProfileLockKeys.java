/*
 * Declares the text keys for the profile-lock error page: title, message, and the descriptions of
 * its retry and quit options.
 */
package com.privavik.pulse.installer.module.ui.lock;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ProfileLockKeys extends ConsumedKeySet {

	@KeyMeta(name = "profile.lock.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "profile.lock.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "profile.lock.retry.description")
	TextKey RETRY_DESCRIPTION = new TextKey();

	@KeyMeta(name = "profile.lock.quit.description")
	TextKey QUIT_DESCRIPTION = new TextKey();

}
