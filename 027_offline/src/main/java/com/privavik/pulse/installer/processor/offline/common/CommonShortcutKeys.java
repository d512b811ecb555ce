/*
 * Declares one configuration text key, named by KeyMeta, that holds the warning message about
 * creating shortcuts.
 */
package com.privavik.pulse.installer.processor.offline.common;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CommonShortcutKeys extends ConsumedKeySet {

    @KeyMeta (name = "shortcuts.creation.warning.message")
    TextKey WARNING_MESSAGE = new TextKey ();

}
