/*
 * Declares the configuration text key holding the error description for the persisted-licenses
 * check.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CheckPersistedLicensesKeys extends ConsumedKeySet {

	@KeyMeta(name="check.persisted.licenses.error.description")
	public TextKey ERROR_DESCRIPTION = new TextKey();
	
}
