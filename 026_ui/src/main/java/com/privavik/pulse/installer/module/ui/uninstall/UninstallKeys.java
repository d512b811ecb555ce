/*
 * Declares the title and message text keys that UninstallSummaryModule names in its configuration
 * consumer annotation.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UninstallKeys extends ConsumedKeySet {

	@KeyMeta(name = "uninstall.title")
	public static final TextKey TITLE = new TextKey();

	@KeyMeta(name = "uninstall.message")
	public static final TextKey MESSAGE = new TextKey();

}
