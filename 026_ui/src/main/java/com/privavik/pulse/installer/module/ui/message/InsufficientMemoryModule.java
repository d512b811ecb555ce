package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IAvailableMemoryContext;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

/**
 * Module displaying an error to the user when available memory is insufficient 
 * <br/><br/>
 * When builtin context {@linkplain IAvailableMemoryContext} is defined, the error message is parameterized so
 * that the user can get more information about the required memory and the available memory.<br/>
 * The parameterization occurs with the standard Java {@linkplain java.text.MessageFormat}. Messages should be written
 * in such a way that the four values end up as {0} and {1} and {2} and {3} in order for the parameterization to work properly.
 */
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(InsufficientMemoryKeys.class)
@ContextConsumer(IAvailableMemoryContext.class)
public class InsufficientMemoryModule extends AbstractErrorModule {

    /**
     * Only a quit option is offered: there is no retry or change-directory option, unlike the
     * diskspace module. Filling the memory values into the message is left to
     * InsufficientMemoryPage.
     */
    @Override
    protected GenericErrorPage createErrorPage() {
        final GenericErrorPage page = 
            new InsufficientMemoryPage();
        page.addQuitOption(InsufficientMemoryKeys.QUIT_DESCRIPTION);        
        return page;
    }
    
}
