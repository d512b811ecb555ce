/*
 * Declares a single boolean configuration key, named
 * "target.environment.map.carbon.to.ppc.on.mac", for consumers of this key set.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;

public interface ProfileTargetEnvironmentContextKeys extends ConsumedKeySet {

	@KeyMeta(name = "target.environment.map.carbon.to.ppc.on.mac")
	BooleanKey MAP_CARBON_TO_PPC_ON_MAC = new BooleanKey();
	
}
