/*
 * Declares the configuration key for the error description text of the step that sets up the
 * target environment for the actionable blueprint.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

// SEE: InitializeTargetEnvironmentKeys
public interface InitializeTargetEnvironmentForActionableBlueprintKeys extends ConsumedKeySet
{
    /**
     * The KeyMeta name is the configuration key used to look up this text.
     */
    @KeyMeta(name="initialize.target.environment.for.actionable.blueprint.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey( );
}
