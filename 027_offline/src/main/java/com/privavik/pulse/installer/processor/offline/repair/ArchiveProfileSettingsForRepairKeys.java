/*
 * Declares the single configuration text key whose value describes a failure while archiving the
 * profile settings files for a repair.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ArchiveProfileSettingsForRepairKeys extends ConsumedKeySet {

    @KeyMeta(name = "archive.profile.settings.for.repair.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey();
}
