/*
 * Declares an optional text key holding the applicability range for install updates; configuration
 * may omit it because required=false.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckAvailableKeys extends ConsumedKeySet {

	@KeyMeta(name="pulse.install.updates.applicability.range", required=false)
	TextKey UPDATES_APPLICABILITY_RANGE = new TextKey();
	
}
