/*
 * Declares the text key that UnattendedCheckChosenOptionalSoftwareProcessor shows for failures
 * other than missing or invalid settings; the preset key set uses the same key name.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UnattendedCheckChosenOptionalSoftwareKeys extends ConsumedKeySet {

	@KeyMeta( name = "unattended.check.chosen.optional.software.error.description" )
	public static final TextKey ERROR_DESCRIPTION = new TextKey();
	
}
