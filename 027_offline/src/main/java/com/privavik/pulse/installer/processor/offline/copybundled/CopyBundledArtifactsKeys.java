/*
 * Declares the two configuration text keys that the copy processor reads to describe a failure:
 * one for I/O errors and one for every other error.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface CopyBundledArtifactsKeys extends ConsumedKeySet {

    @KeyMeta(name = "copy.bundled.artifacts.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey();

    @KeyMeta(name = "copy.bundled.artifacts.io.error.description")
    TextKey IO_ERROR_DESCRIPTION = new TextKey();

}
