/*
 * Declares the details and quit option descriptions shared by every page built through
 * AbstractIncompatibleErrorModule.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface GenericIncompatibleErrorKeys extends ConsumedKeySet {

	@KeyMeta(name = "incompatible.error.details.description")
	TextKey DETAILS_DESCRIPTION = new TextKey();

	@KeyMeta(name = "incompatible.error.quit.description")
	TextKey QUIT_DESCRIPTION = new TextKey();

}
