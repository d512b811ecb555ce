/*
 * Declares the single configuration text key whose value describes a failure while preparing a
 * profile for repair.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PrepareProfileForRepairKeys extends ConsumedKeySet {

    @KeyMeta(name = "prepare.profile.for.repair.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey();
}
