/*
 * Declares the single configuration text key whose value CheckAnotherInstallLockProcessor's
 * describeError sets as the simple error description.
 */
package com.privavik.pulse.installer.processor.offline.locks;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys set for processor that checks lock file
 */
public interface CheckAnotherInstallLockKeys extends ConsumedKeySet
{
    @KeyMeta(
        name = "check.another.install.lock.error.descrption")
    public static TextKey ERROR_DESCRIPTION = new TextKey();
}
