/*
 * Declares one configuration text key, named by KeyMeta, that holds the warning shown about
 * creating the registry add/remove entry.
 */
package com.privavik.pulse.installer.processor.offline.common;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CommonRegistryKeys extends ConsumedKeySet {

    @KeyMeta (name = "registry.add.remove.creation.warning")
    TextKey ADD_REMOVE_CREATION_WARNING = new TextKey ();

}
