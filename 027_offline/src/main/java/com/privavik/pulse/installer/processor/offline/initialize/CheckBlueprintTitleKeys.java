/*
 * Declares the configuration text key holding the error description shown when the blueprint title
 * check fails.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckBlueprintTitleKeys extends ConsumedKeySet {

	@KeyMeta(name="check.blueprint.title.error.description")
	public TextKey ERROR_DESCRIPTION = new TextKey();
	
}
