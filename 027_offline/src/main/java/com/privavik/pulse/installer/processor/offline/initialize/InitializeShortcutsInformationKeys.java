/*
 * Declares two configuration text keys for shortcut information: an optional override for the
 * primary shortcut's name and an error description whose required flag is left at its default.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InitializeShortcutsInformationKeys extends ConsumedKeySet {
    @KeyMeta(name = "initialize.shortcuts.information.primary.shortcut.name.override", required = false)
    TextKey PRIMARY_SHORTCUT_NAME_OVERRIDE = new TextKey();

    @KeyMeta(name = "initialize.shortcuts.information.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey();
}
