/*
 * Declares the configuration text key whose value the upgrade disk-space check shows as its simple
 * error description on failure.
 */
package com.privavik.pulse.installer.processor.offline.diskspace;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckUpdateDiskspaceKeys extends ConsumedKeySet {

	@KeyMeta(name="check.update.diskspace.error.description")
	public TextKey ERROR_DESCRIPTION = new TextKey();
	
}
