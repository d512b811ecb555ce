package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IRequiredDiskspaceContext;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

import java.util.SortedSet;

/**
 * Module displaying an error to the user when the target drive does not have enough free diskspace.
 * <br/><br/>
 * When builtin context {@linkplain IRequiredDiskspaceContext} is defined, the error message is parameterized so
 * that the user can get more information about the required diskspace and the available diskspace.<br/>
 * The parameterization occurs with the standard Java {@linkplain java.text.MessageFormat}. Messages should be written
 * in such a way that the two values end up as {0} and {1} in order for the parameterization to work properly.
 * <br/><br/>
 * If an incoming <b>on</b> exists with id equal to <b>change-directory</b> then a user option is created to jump
 * to that <b>on</b>.<br/>
 * This can be useful if the user initially gets asked to pick a directory and such exploration gives insight on
 * what kind of diskspace is available at the various locations that exist on the user machine.  
 */
@ContextConsumer(IRequiredDiskspaceContext.class)
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(InsufficientDiskspaceKeys.class)
@ModuleOn(optional = "change-directory")
public class InsufficientDiskspaceModule extends AbstractErrorModule {

    @Override
    protected GenericErrorPage createErrorPage() {
        final GenericErrorPage page = 
            new InsufficientDiskspacePage();
        
        // check whether we have an id=change-directory that we can jump to when the user wants to change
        // location on the dir selection page
        for (MOnRedirect redirect : (SortedSet<MOnRedirect>) (SortedSet) getOnRedirects()) {
            // The match is an exact, case-sensitive comparison of the id. Every redirect needs a
            // non-null id here, because getId() is dereferenced directly.
            if (redirect.getId().equals("change-directory")) {
                page.addOption(
                    new GenericErrorPage.ErrorHandlingOption(
                        InsufficientDiskspaceKeys.CHANGE_IMAGE,
                        InsufficientDiskspaceKeys.CHANGE_TITLE,
                        InsufficientDiskspaceKeys.CHANGE_DESCRIPTION,
                        createJumpResult("change-directory")
                    )
                );
                // Stop at the first match, so duplicate change-directory ids still yield only one
                // change option.
                break;
            }
        }
        
        // The retry option is added whether or not a change option exists.
        page.addRetryOption(
            InsufficientDiskspaceKeys.RETRY_DESCRIPTION,
            "retry"
        );
        page.addQuitOption(
            InsufficientDiskspaceKeys.QUIT_DESCRIPTION
        );
        
        return page;
    }
    
}
