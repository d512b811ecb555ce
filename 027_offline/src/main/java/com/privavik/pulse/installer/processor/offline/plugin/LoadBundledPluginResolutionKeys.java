/*
 * Declares one text key, configured under load.bundled.plugin.resolution.error.description, for
 * describing a bundled plugin resolution error.
 */
package com.privavik.pulse.installer.processor.offline.plugin;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadBundledPluginResolutionKeys extends ConsumedKeySet {

	@KeyMeta(name = "load.bundled.plugin.resolution.error.description")
	public final static TextKey ERROR_DESCRIPTION = new TextKey();
}
