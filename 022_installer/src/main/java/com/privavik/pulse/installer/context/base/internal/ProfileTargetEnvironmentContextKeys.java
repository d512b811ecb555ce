package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;

/**
 * Extra configuration keys used by {@link IProfileTargetEnvironmentContext}.
 *
 */
public interface ProfileTargetEnvironmentContextKeys extends ConsumedKeySet {

	/**
	 * Maps a carbon window system to PPC on Mac.
	 */
	@KeyMeta(name="target.environment.map.carbon.to.ppc.on.mac")
	public BooleanKey MAP_CARBON_TO_PPC_ON_MAC = new BooleanKey(); 
	
}
