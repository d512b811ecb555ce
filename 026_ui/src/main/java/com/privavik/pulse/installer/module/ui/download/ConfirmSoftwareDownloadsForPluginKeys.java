/*
 * Declares the two text keys that the plugin-category download confirmation module passes to its
 * page as title and message. Each KeyMeta gives the configuration name the key is read by.
 */
package com.privavik.pulse.installer.module.ui.download;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ConfirmSoftwareDownloadsForPluginKeys extends ConsumedKeySet {

	@KeyMeta(name="confirm.software.download.for.plugin.title")
	public final TextKey TITLE = new TextKey();
	
	@KeyMeta(name="confirm.software.download.for.plugin.message")
	public final TextKey MESSAGE = new TextKey();
}
