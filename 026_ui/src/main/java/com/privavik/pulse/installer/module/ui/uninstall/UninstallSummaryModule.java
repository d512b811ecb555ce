/*
 * Shows the uninstall summary page, whose text comes from UninstallKeys, whenever the wizard
 * reaches this step, whether moving forward or back. It then returns the result the container
 * reports once the user leaves the page.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContextConsumer( { IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class })
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( UninstallKeys.class )
public class UninstallSummaryModule extends Module
{
    public SequenceResult run(RunDirection direction)
    {
        IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);

        // Both directions build a new page, so a return from a later step gets a fresh summary
        // page object rather than the one shown before.
        switch (direction)
        {
            case FORWARD:
                container.showPage(new UninstallSummaryPage());
                break;
            case BACKWARD:
                container.showPage(new UninstallSummaryPage());
                break;
        }

        return container.waitForModule();
    }
}
