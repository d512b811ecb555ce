/*
 * Declares the single text key, named through its KeyMeta, for the error description used when
 * preparing the client system.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys used when preparing the client system.
 */
public interface PrepareClientSystemKeys extends ConsumedKeySet {

    @KeyMeta(name = "prepare.client.system.error.description")
    public static final TextKey ERROR_DESCRIPTION = new TextKey();

}
