/*
 * Declares the single configuration text key that PrepareProfileInstallAcceptDefinitionProcessor
 * reads as its error description when preparation fails.
 */
package com.privavik.pulse.installer.processor.online.accept;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PrepareProfileInstallAcceptDefinitionKeys extends
		ConsumedKeySet {
	@KeyMeta(name = "prepare.profile.install.accept.definition.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();
}
