/*
 * Declares the single text key whose configured value becomes the error description when
 * preloading uninstall dependencies fails.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PreloadUninstallDependenciesKeys extends ConsumedKeySet {

	@KeyMeta(name = "preload.uninstall.dependencies.error.description")
	public static final TextKey ERROR_DESCRIPTION = new TextKey();

}
