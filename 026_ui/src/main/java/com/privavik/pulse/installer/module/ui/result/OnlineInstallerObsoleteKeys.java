/*
 * Declares the configuration text keys, by name, for the obsolete-online-installer page: its
 * title, its message and the description of the quit option.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface OnlineInstallerObsoleteKeys extends ConsumedKeySet {

	@KeyMeta(name="online.installer.obsolete.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name="online.installer.obsolete.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name="online.installer.obsolete.quit.description")
	TextKey QUIT_DESCRIPTION = new TextKey();
}
