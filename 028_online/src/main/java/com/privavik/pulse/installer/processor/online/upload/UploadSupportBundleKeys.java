package com.privavik.pulse.installer.processor.online.upload;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Configuration keys this processor reads. ERROR_DESCRIPTION replaces the simple error description
 * while the upload-failed branch runs.
 */
public interface UploadSupportBundleKeys extends ConsumedKeySet {

    /**
     * Simple error description shown when the support bundle upload fails.
     */
    @KeyMeta( name = "upload.support.bundle.error.message" )
    TextKey ERROR_DESCRIPTION = new TextKey();
}
