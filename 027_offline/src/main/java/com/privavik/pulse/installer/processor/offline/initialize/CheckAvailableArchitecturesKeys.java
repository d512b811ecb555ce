/*
 * Declares two configuration keys. One is the text shown as the error description when the
 * available-architectures check fails. The other is a boolean flag for whether the target
 * environment maps carbon to ppc on a Mac.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckAvailableArchitecturesKeys extends ConsumedKeySet {

	@KeyMeta(name="check.available.architectures.error.description")
	public TextKey ERROR_DESCRIPTION = new TextKey();
	
	@KeyMeta(name="target.environment.map.carbon.to.ppc.on.mac")
	public BooleanKey MAP_CARBON_TO_PPC_ON_MAC = new BooleanKey();
	
}
