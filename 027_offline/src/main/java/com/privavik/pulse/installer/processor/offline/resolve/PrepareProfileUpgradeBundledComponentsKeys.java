/*
 * Declares the single configuration text key that supplies the error description used by the
 * bundled components upgrade processor's describeError.
 */
package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PrepareProfileUpgradeBundledComponentsKeys extends ConsumedKeySet {
	public static @KeyMeta(name = "prepare.profile.upgrade.bundled.components.error.description") TextKey ERROR_DESCRIPTION = new TextKey();
}
