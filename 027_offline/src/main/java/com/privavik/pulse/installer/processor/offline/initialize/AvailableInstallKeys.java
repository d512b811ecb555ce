/*
 * Declares an optional text key for the root IU of the available-install upgrade check; because
 * required=false, configuration may leave it out.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface AvailableInstallKeys extends ConsumedKeySet {

	@KeyMeta(name="available.install.check.upgrade.root.iu", required=false)
	TextKey ROOT_IU = new TextKey();
	
}
