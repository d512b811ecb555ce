/*
 * Configuration key for the error text shown when provisioning initialization fails.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InitializeProvisioningKeys extends ConsumedKeySet {
	@KeyMeta(name = "initialize.provisioning.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();
}
