/*
 * Configuration key for the error text shown when filtering the available architectures fails.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface FilterAvailableArchitecturesKeys extends ConsumedKeySet {
	@KeyMeta(name = "filter.available.architectures.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();
}
