/*
 * Declares one configuration text key, whose KeyMeta name marks it as the error text for an
 * invalid URL.
 */
package com.privavik.pulse.installer.processor.offline;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface MisconfiguredInstallerKeys extends ConsumedKeySet {

    @KeyMeta (name = "misconfigured.installer.error.invalid.url")
    TextKey ERROR_INVALID_URL = new TextKey ();

}
