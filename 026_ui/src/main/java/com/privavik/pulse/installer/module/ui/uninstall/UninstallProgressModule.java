/*
 * Provides the uninstall wizard's progress step by reusing the generic progress module with
 * uninstall-specific text keys, and by swapping in a page type that offers no cancel option.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressPage;
import com.privavik.pulse.installer.module.ui.progress.NoCancelProgressPage;

/**
 * The progress module for the uninstall wizard.  There is no cancel option once the uninstall process starts.
 * 
 */
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( UninstallProgressKeys.class )
@ModuleOn(required = "fatal-error")
public class UninstallProgressModule extends AbstractProgressModule
{
    public UninstallProgressModule()
    {
        super(UninstallProgressKeys.TITLE, UninstallProgressKeys.DESCRIPTION, UninstallProgressKeys.MESSAGE);
    }

    @Override
    protected AbstractProgressPage createProgressPage()
    {
        // The page is built from the inherited title, subtitle and description key fields.
        // Choosing NoCancelProgressPage here is what removes the cancel option, so changing the
        // page type would bring cancel back.
        return new NoCancelProgressPage(titleMessageID, subtitleMessageID, descriptionMessageID);
    }
}
