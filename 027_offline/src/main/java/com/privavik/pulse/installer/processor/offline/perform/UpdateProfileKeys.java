/*
 * Declares the consumed text key for the description of a profile-update error.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface UpdateProfileKeys extends ConsumedKeySet
{
    @KeyMeta(name = "update.profile.error.description")
    public static final TextKey ERROR_DESCRIPTION = new TextKey();
}
