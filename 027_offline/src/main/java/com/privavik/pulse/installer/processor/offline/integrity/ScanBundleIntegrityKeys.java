/*
 * Declares the configuration keys the integrity processors read. They cover the progress text
 * shown while the check runs, and the image and text shown for a passed or a failed check, each
 * bound to its configuration name by KeyMeta.
 */
package com.privavik.pulse.installer.processor.offline.integrity;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * configuration context values
 */
public interface ScanBundleIntegrityKeys extends ConsumedKeySet {

    /**
     * Returned by getLabelForProgress while no result is stored.
     */
    @KeyMeta(name = "scan.bundle.integrity.progress.label")
    public static final TextKey PROGRESS_LABEL = new TextKey();

    /**
     * Icon to show when integrity check is successful
     */
    @KeyMeta(name = "scan.bundle.integrity.success.image")
    public static final ImageKey SUCCESS_IMAGE = new ImageKey();

    /**
     * Paired with SUCCESS_IMAGE when the prescan result is OK.
     */
    @KeyMeta(name = "scan.bundle.integrity.success.label")
    public static final TextKey SUCCESS_LABEL = new TextKey();

    /**
     * Icon to show when integrity check is failed
     */
    @KeyMeta(name = "scan.bundle.integrity.failure.image")
    public static final ImageKey FAILURE_IMAGE = new ImageKey();

    @KeyMeta(name = "scan.bundle.integrity.failure.label")
    public static final TextKey FAILURE_LABEL = new TextKey();

}
