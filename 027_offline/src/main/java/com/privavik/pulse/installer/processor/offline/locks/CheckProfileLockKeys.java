/*
 * Declares the single text key whose value CheckProfileLockProcessor's describeError sets as the
 * simple error description.
 */
package com.privavik.pulse.installer.processor.offline.locks;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys set for processor that checks profile lock
 */
public interface CheckProfileLockKeys extends ConsumedKeySet
{
    @KeyMeta(
        name = "check.profile.lock.error.description")
    public static TextKey ERROR_DESCRIPTION = new TextKey();
}
