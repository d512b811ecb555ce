/*
 * Declares the text key that UnattendedCheckChosenOptionalSoftwarePresetProcessor shows for
 * failures other than missing or invalid settings; its key name matches the plain optional
 * software key set.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UnattendedCheckChosenOptionalSoftwarePresetKeys extends ConsumedKeySet {

	@KeyMeta( name = "unattended.check.chosen.optional.software.error.description" )
	public static final TextKey ERROR_DESCRIPTION = new TextKey();
	
}
