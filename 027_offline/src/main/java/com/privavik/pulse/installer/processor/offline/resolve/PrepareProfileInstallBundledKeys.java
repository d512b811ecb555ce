/*
 * Declares the one configuration text key whose value becomes the error description when bundled
 * profile install preparation fails.
 */
package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PrepareProfileInstallBundledKeys extends ConsumedKeySet {
	public static @KeyMeta(name = "prepare.profile.install.bundled.error.description") TextKey ERROR_DESCRIPTION = new TextKey();
}
