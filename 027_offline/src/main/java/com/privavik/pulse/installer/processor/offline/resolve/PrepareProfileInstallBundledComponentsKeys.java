/*
 * Declares the single text key this step consumes, bound through its KeyMeta name, for the step's
 * error description.
 */
package com.privavik.pulse.installer.processor.offline.resolve;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PrepareProfileInstallBundledComponentsKeys extends ConsumedKeySet {

    @KeyMeta(name = "prepare.profile.install.bundled.components.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey();

}
