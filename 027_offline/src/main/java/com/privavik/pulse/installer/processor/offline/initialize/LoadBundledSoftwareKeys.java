/*
 * Declares the single text key looked up in the configuration context to describe failures of
 * LoadBundledSoftwareProcessor.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadBundledSoftwareKeys extends ConsumedKeySet {

	@KeyMeta(name = "load.bundled.software.error.description")
	public static final TextKey ERROR_DESCRIPTION = new TextKey();
}
