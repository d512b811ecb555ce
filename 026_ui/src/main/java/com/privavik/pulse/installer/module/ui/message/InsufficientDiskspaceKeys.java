package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Defines the various keys needed to customize this module's user interface
 */
public interface InsufficientDiskspaceKeys extends ConsumedKeySet {

    /**
     * Title of the failure page
     */
    @KeyMeta(name = "insufficient.diskspace.title")
    TextKey TITLE = new TextKey();

    /**
     * Message to be shown on the failure page
     */
    @KeyMeta(name = "insufficient.diskspace.message")
    TextKey MESSAGE = new TextKey();

    /**
     * Description label for the <b>Retry</b> option
     */
    @KeyMeta(name = "insufficient.diskspace.retry.description")
    TextKey RETRY_DESCRIPTION = new TextKey();

    /**
     * Description label for the <b>Quit Setup</b> option
     */
    @KeyMeta(name = "insufficient.diskspace.quit.description")
    TextKey QUIT_DESCRIPTION = new TextKey();

    /**
     * Image for the option to allow the user to specify a different location for installation
     */
    @KeyMeta(name = "insufficient.diskspace.change.image")
    ImageKey CHANGE_IMAGE = new ImageKey();

    /**
     * Title of the option to allow the user to specify a different location for installation
     */
    @KeyMeta(name = "insufficient.diskspace.change.title")
    TextKey CHANGE_TITLE = new TextKey();

    /**
     * Description of the option to allow the user to specify a different location for installation
     */
    @KeyMeta(name = "insufficient.diskspace.change.description")
    TextKey CHANGE_DESCRIPTION = new TextKey();

}
