/*
 * Declares the configuration text key that holds the error description for repaired-blueprint
 * preparation.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PrepareProfileInstallForRepairedBlueprintDefinitionKeys extends ConsumedKeySet {

    @KeyMeta(name = "prepare.profile.install.for.repaired.blueprint.definition.error.description")
    public TextKey ERROR_DESCRIPTION = new TextKey();

    
}
