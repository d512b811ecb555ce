/*
 * Declares the single text key that InitializeUninstallBaseDirectoryProcessor looks up in the
 * configuration context to describe its failures.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InitializeUninstallBaseDirectoryKeys extends
		ConsumedKeySet {

	@KeyMeta(name = "initialize.uninstall.base.directory.error.description")
	public static final TextKey ERROR_DESCRIPTION = new TextKey();
}
