/*
 * Declares one consumed text key, whose metadata name identifies an error description for loading
 * online blueprint repositories.
 */
package com.privavik.pulse.installer.processor.online.load;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadOnlineBlueprintRepositoriesKeys extends ConsumedKeySet {

    @KeyMeta(name = "load.online.blueprint.repositories.error.description")
    public static TextKey ERROR_DESCRIPTION = new TextKey();
}
