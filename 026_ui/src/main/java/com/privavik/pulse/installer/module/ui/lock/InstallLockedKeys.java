/*
 * Declares the text keys for the page that says another installation holds the install lock. Each
 * constant is bound to its configuration entry by the name in its annotation.
 */
package com.privavik.pulse.installer.module.ui.lock;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InstallLockedKeys extends ConsumedKeySet {

	@KeyMeta(name = "another.install.lock.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "another.install.lock.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "another.install.lock.retry.description")
	TextKey RETRY_DESCRIPTION = new TextKey();

	@KeyMeta(name = "another.install.lock.quit.description")
	TextKey QUIT_DESCRIPTION = new TextKey();

}
