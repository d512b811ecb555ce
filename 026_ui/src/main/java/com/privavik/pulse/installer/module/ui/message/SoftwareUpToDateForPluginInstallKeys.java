package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Defines the various keys needed to customize this module's user interface
 */
public interface SoftwareUpToDateForPluginInstallKeys extends ConsumedKeySet {

    /**
     * Title of the failure page
     */
    @KeyMeta(name = "software.up.to.date.for.plugin.title")
    TextKey TITLE = new TextKey();

    /**
     * Message to be shown on the failure page
     */
    @KeyMeta(name = "software.up.to.date.for.plugin.message")
    TextKey MESSAGE = new TextKey();
    
    /**
     * Description label for the <b>Quit Setup</b> option
     */
    @KeyMeta(name = "software.up.to.date.for.plugin.quit.description")
    TextKey QUIT_DESCRIPTION = new TextKey();
    
    /**
     * Image for the option to allow the user to specify a different location for installation
     */
    @KeyMeta(name = "software.up.to.date.for.plugin.change.image")
    ImageKey CHANGE_IMAGE = new ImageKey();

    /**
     * Title of the option to allow the user to specify a different location for installation
     */
    @KeyMeta(name = "software.up.to.date.for.plugin.change.title")
    TextKey CHANGE_TITLE = new TextKey();

    /**
     * Description of the option to allow the user to specify a different location for installation
     */
    @KeyMeta(name = "software.up.to.date.for.plugin.change.description")
    TextKey CHANGE_DESCRIPTION = new TextKey();
    
}
