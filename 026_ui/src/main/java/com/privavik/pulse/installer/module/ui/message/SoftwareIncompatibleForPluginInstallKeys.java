package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Defines the various keys needed to customize this module's user interface
 */
public interface SoftwareIncompatibleForPluginInstallKeys extends ConsumedKeySet {

    /**
     * Title of the failure page
     */
    @KeyMeta(name = "incompatible.software.for.plugin.title")
    TextKey TITLE = new TextKey();

    /**
     * Message to be shown on the failure page
     */
    @KeyMeta(name = "incompatible.software.for.plugin.message")
    TextKey MESSAGE = new TextKey();
    
    /**
     * Image for the option to allow the user to specify a different location for installation
     */
    @KeyMeta(name = "incompatible.software.for.plugin.change.image")
    ImageKey CHANGE_IMAGE = new ImageKey();

    /**
     * Title of the option to allow the user to specify a different location for installation
     */
    @KeyMeta(name = "incompatible.software.for.plugin.change.title")
    TextKey CHANGE_TITLE = new TextKey();

    /**
     * Description of the option to allow the user to specify a different location for installation
     */
    @KeyMeta(name = "incompatible.software.for.plugin.change.description")
    TextKey CHANGE_DESCRIPTION = new TextKey();

}
