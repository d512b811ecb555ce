/*
 * Declares the single configuration text key whose value is shown as the error description when
 * archiving the profile directory for a repair fails.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ArchiveProfileDirectoryForRepairKeys extends ConsumedKeySet {

    @KeyMeta(name = "archive.profile.directory.for.repair.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey();
}
