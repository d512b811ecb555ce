/*
 * Declares the text and image keys for the artifact download step's progress display, stall
 * notice, stall button and error descriptions, each bound through KeyMeta to a configuration name.
 * Extending ConsumedKeySet lets a consumer annotation refer to the whole set.
 */
package com.privavik.pulse.installer.processor.online.download;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DownloadArtifactsKeys extends ConsumedKeySet {
    
    /**
     * Unlike the other keys, this name has no "artifacts" segment.
     */
    @KeyMeta(name="download.progress.message")
    TextKey PROGRESS_LABEL = new TextKey();
    
    @KeyMeta(name="download.artifacts.progress.message")
    TextKey PROGRESS_MESSAGE = new TextKey();

    @KeyMeta(name="download.artifacts.stalling.image")
    ImageKey STALLING_IMAGE = new ImageKey();

    @KeyMeta(name="download.artifacts.stalling.message")
    TextKey STALLING_MESSAGE = new TextKey();
    
    @KeyMeta(name="download.artifacts.stalling.button.image")
    ImageKey STALLING_BUTTON_IMAGE = new ImageKey();

    @KeyMeta(name="download.artifacts.stalling.button.tooltip")
    TextKey STALLING_BUTTON_TOOLTIP = new TextKey();
    
    /**
     * Three separate error descriptions are kept: one for I/O errors, one for general errors and
     * one for stalls.
     */
    @KeyMeta(name="download.artifacts.io.error.description")
    TextKey IO_ERROR_DESCRIPTION = new TextKey();
    
    @KeyMeta(name="download.artifacts.error.description")
    TextKey ERROR_DESCRIPTION = new TextKey();

    @KeyMeta(name="download.artifacts.stalling.error.description")
    TextKey STALLING_ERROR_DESCRIPTION = new TextKey();

    /**
     * The remaining-time texts come as four keys: one for an unknown time and one each for hours,
     * minutes and seconds.
     */
    @KeyMeta(name="download.artifacts.progress.remaining.time.unknown")
    TextKey REMAINING_UNKNOWN = new TextKey();

    @KeyMeta(name="download.artifacts.progress.remaining.time.hours")
    TextKey REMAINING_HOURS = new TextKey();

    @KeyMeta(name="download.artifacts.progress.remaining.time.minutes")
    TextKey REMAINING_MINUTES = new TextKey();
    
    @KeyMeta(name="download.artifacts.progress.remaining.time.seconds")
    TextKey REMAINING_SECONDS = new TextKey();

}
