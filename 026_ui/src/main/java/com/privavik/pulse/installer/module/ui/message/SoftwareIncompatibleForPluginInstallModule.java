package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

/**
 * Module displaying an error to the user when the target Eclipse IDE (when installing to an existing IDE) 
 * is found to be incompatible with the version being installed.<br/><br/>
 * An extra user option is created to jump to the required incoming <b>on</b> with id
 * <b>change-directory</b>.
 */
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(SoftwareIncompatibleForPluginInstallKeys.class)
@ModuleOn(required = "change-directory")
public class SoftwareIncompatibleForPluginInstallModule extends AbstractIncompatibleErrorModule {

    @Override
    protected GenericErrorPage.ErrorHandlingOption getExtraOption() {
        return new GenericErrorPage.ErrorHandlingOption(
            SoftwareIncompatibleForPluginInstallKeys.CHANGE_IMAGE,
            SoftwareIncompatibleForPluginInstallKeys.CHANGE_TITLE,
            SoftwareIncompatibleForPluginInstallKeys.CHANGE_DESCRIPTION,
            createJumpResult("change-directory")
        );
    }


    /**
     * Title key handed to the base class when it builds the page.
     */
    @Override
    protected TextKey getTitleKey() {
        return SoftwareIncompatibleForPluginInstallKeys.TITLE;
    }


    /**
     * Message key handed to the base class when it builds the page.
     */
    @Override
    protected TextKey getMessageKey() {
        return SoftwareIncompatibleForPluginInstallKeys.MESSAGE;
    }
    
}
