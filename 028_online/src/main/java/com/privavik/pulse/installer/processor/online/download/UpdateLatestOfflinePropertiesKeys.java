/*
 * Declares the configuration key for the error description text used when updating latest offline
 * properties fails.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UpdateLatestOfflinePropertiesKeys extends ConsumedKeySet {
	@KeyMeta( name = "update.latest.offline.properties.error.description" )
	TextKey ERROR_DESCRIPTION = new TextKey();
}
