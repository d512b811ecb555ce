package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Text keys read when the bundled profile resolution (content.xml) is loaded.
 */
public interface LoadBundledProfileResolutionKeys extends ConsumedKeySet {

	@KeyMeta(name = "load.bundled.profile.resolution.error.description")
	public final static TextKey ERROR_DESCRIPTION = new TextKey();
}
