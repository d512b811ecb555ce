/*
 * Declares the single configuration text key read by the copied-artifact verification: the
 * user-facing description set when verification fails.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface VerifyCopiedArtifactsKeys extends ConsumedKeySet {

    @KeyMeta(name = "verify.copied.artifacts.error.description")
    public TextKey ERROR_DESCRIPTION = new TextKey();
}
