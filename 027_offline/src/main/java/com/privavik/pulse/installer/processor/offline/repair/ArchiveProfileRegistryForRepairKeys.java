/*
 * Declares the single configuration text key whose value describes a failure while archiving the
 * profile registration for a repair.
 */
package com.privavik.pulse.installer.processor.offline.repair;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ArchiveProfileRegistryForRepairKeys extends ConsumedKeySet {
    @KeyMeta(name="archive.profile.registry.for.repair.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey();
}
