/*
 * Declares the single configuration text key that CheckAvailableAcceptOptionsProcessor reads as
 * its error description when its check fails.
 */
package com.privavik.pulse.installer.processor.online.accept;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckAvailableAcceptOptionsKeys extends ConsumedKeySet {

	@KeyMeta(name = "check.available.accept.options.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();
}
