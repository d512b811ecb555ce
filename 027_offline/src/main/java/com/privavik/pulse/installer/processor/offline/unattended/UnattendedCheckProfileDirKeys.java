/*
 * Declares the configuration keys read by UnattendedCheckProfileDirProcessor: a fallback error
 * message and an optional coexistence flag.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UnattendedCheckProfileDirKeys extends ConsumedKeySet {

	@KeyMeta(name = "unattended.check.profile.dir.error.description")
	public TextKey ERROR_DESCRIPTION = new TextKey();
	
	/**
	 * Optional; when it is unset, the processor treats coexistence as enabled.
	 */
	@KeyMeta(name = "profile.coexistence.enabled", required = false )
	public BooleanKey COEXISTENCE_ENABLED = new BooleanKey();

}
