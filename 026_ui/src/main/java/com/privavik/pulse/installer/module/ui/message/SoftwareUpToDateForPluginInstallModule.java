package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IStandaloneEclipseDirectoryContext;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

/**
 * Module displaying an error to the user when the target Eclipse IDE (when installing to an existing IDE) 
 * doesn't need to be updated to a newer version because it is already at the latest version
 * compatible with the version being installed.<br/><br/>
 * A user option is created to jump to the required incoming <b>on</b> with id
 * <b>change-directory</b>, next to an option to quit.
 */
@ContextConsumer(IStandaloneEclipseDirectoryContext.class)
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(SoftwareUpToDateForPluginInstallKeys.class)
@ModuleOn(required = "change-directory")
public class SoftwareUpToDateForPluginInstallModule extends AbstractErrorModule {

    /**
     * The page offers exactly two options: change directory first, then quit. There is no retry
     * option.
     */
    @Override
    protected GenericErrorPage createErrorPage() {
        final GenericErrorPage page = 
            new SoftwareUpToDateForPluginInstallPage();

        // Added without checking the redirects, because @ModuleOn requires change-directory to be
        // present.
        page.addOption(
            new GenericErrorPage.ErrorHandlingOption(
                SoftwareUpToDateForPluginInstallKeys.CHANGE_IMAGE,
                SoftwareUpToDateForPluginInstallKeys.CHANGE_TITLE,
                SoftwareUpToDateForPluginInstallKeys.CHANGE_DESCRIPTION,
                createJumpResult("change-directory")
            )
        );
        page.addQuitOption(
            SoftwareUpToDateForPluginInstallKeys.QUIT_DESCRIPTION
        );
        
        return page;
    }
    
}
