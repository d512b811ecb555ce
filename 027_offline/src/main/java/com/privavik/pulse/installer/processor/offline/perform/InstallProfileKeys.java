/*
 * Declares the configuration key for the text InstallProfileProcessor shows when installing a
 * profile fails.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InstallProfileKeys extends ConsumedKeySet
{
	@KeyMeta ( name = "install.profile.error.description" )
	TextKey ERROR_DESCRIPTION = new TextKey ();
}
