/*
 * Declares the configuration key whose text UpdateDirectoriesForExistingInstallProcessor shows as
 * its simple error description on failure.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UpdateDirectoriesForExistingInstallKeys extends ConsumedKeySet {

	@KeyMeta(name = "update.directories.for.existing.install.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();
	
}
