/*
 * Declares the configuration keys read by the connectivity check: the delay in milliseconds before
 * a long-running notice appears, and that notice's image, message, button image and button
 * tooltip.
 */
package com.privavik.pulse.installer.processor.online.connectivity;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface AbstractConnectivityCheckKeys extends ConsumedKeySet {

    /**
     * Read once and cached by the processor; when unset the processor uses 5000.
     */
    @KeyMeta(name = "connectivity.check.long.running.timeout")
    IntegerKey LONG_RUNNING_TIMEOUT  = new IntegerKey();
    @KeyMeta(name = "connectivity.check.long.running.image")
    ImageKey   LONG_RUNNING_IMAGE    = new ImageKey();
    @KeyMeta(name = "connectivity.check.long.running.message")
    TextKey    LONG_RUNNING_MESSAGE  = new TextKey();

    @KeyMeta(name = "connectivity.check.long.running.button.image")
    ImageKey   LONG_RUNNING_BUTTON_IMAGE  = new ImageKey();
    @KeyMeta(name = "connectivity.check.long.running.button.tooltip")
    TextKey    LONG_RUNNING_BUTTON_TOOLTIP  = new TextKey();

}
