package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Defines the various keys needed to customize this module's user interface
 */
public interface InsufficientMemoryKeys extends ConsumedKeySet {

    /**
     * Title of the failure page
     */
    @KeyMeta(name = "insufficient.memory.title")
    TextKey TITLE = new TextKey();

    /**
     * Message to be shown on the failure page
     */
    @KeyMeta(name = "insufficient.memory.message")
    TextKey MESSAGE = new TextKey();

    /**
     * Description label for the <b>Quit Setup</b> option
     */
    @KeyMeta(name = "insufficient.memory.quit.description")
    TextKey QUIT_DESCRIPTION = new TextKey();

}
