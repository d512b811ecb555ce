/*
 * Holds the text key for the fallback error description shown when the target architecture check
 * fails for a reason other than a bad setting.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UnattendedCheckTargetArchitectureKeys extends ConsumedKeySet {
	
	@KeyMeta( name="unattended.check.target.architecture.error.description")
	public TextKey ERROR_DESCRIPTION = new TextKey();

}
