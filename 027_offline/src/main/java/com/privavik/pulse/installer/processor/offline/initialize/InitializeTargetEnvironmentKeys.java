/*
 * Declares the single configuration key used to look up the error description text for
 * initializing the target environment.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InitializeTargetEnvironmentKeys extends ConsumedKeySet
{
    @KeyMeta(name="initialize.target.environment.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey( );
}
