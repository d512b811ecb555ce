/*
 * Declares the configuration text keys for the title and message of the page shown when a support
 * bundle has been created successfully.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface SupportBundleSuccessKeys extends ConsumedKeySet {

	@KeyMeta(name = "support.bundle.success.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "support.bundle.success.message")
	TextKey MESSAGE = new TextKey();

}
