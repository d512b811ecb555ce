/*
 * Declares one configuration text key, named by KeyMeta, that holds the error description for the
 * error-cleanup step.
 */
package com.privavik.pulse.installer.processor.offline.cleanup;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ErrorCleanupWorkKeys extends ConsumedKeySet {

    @KeyMeta (name = "error.cleanup.work.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey ();
}
