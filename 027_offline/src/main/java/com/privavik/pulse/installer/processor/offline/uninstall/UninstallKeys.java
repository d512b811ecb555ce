/*
 * Declares the configuration text keys for the uninstall steps, each bound by KeyMeta to a
 * property name. FindUninstallProfileProcessor consumes this set and reads
 * FIND_PROFILE_ERROR_DESCRIPTION.
 */
package com.privavik.pulse.installer.processor.offline.uninstall;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UninstallKeys extends ConsumedKeySet {
	
	@KeyMeta(name="uninstall.error.message") TextKey UNINSTALL_ERROR = new TextKey();

	@KeyMeta(name="uninstall.error.no.profile") TextKey UNINSTALL_ERROR_NO_PROFILE = new TextKey();
	
	@KeyMeta(name="uninstall.error.description") TextKey ERROR_DESCRIPTION  = new TextKey();

	@KeyMeta(name="find.uninstall.profile.error.description") TextKey FIND_PROFILE_ERROR_DESCRIPTION  = new TextKey();
			
	/**
	 * The only key here marked required = false; the other four leave required at its default.
	 */
	@KeyMeta(name="uninstall.explicit.profile.contents", required = false)
	TextKey UNINSTALL_EXPLICIT_PROFILE_CONTENTS = new TextKey();
	
}
