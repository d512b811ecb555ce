/*
 * Declares the configuration text key holding the error description shown when the system JRE
 * check fails.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckAvailableSystemJREsKeys extends ConsumedKeySet {

	@KeyMeta(name="check.available.system.jres.error.description")
	public TextKey ERROR_DESCRIPTION = new TextKey();
	
}
