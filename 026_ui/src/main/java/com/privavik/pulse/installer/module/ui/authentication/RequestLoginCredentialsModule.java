/*
 * Shows the login credentials page only when IAuthenticationContext reports the user is not logged
 * in; the module also declares that context as one it provides. When the user is already logged in
 * it passes straight through in the direction it was run. Otherwise it shows a new
 * RequestLoginCredentialsPage in the GUI container and returns the result of waitForModule.
 */
package com.privavik.pulse.installer.module.ui.authentication;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IAuthenticationContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContextConsumer( { IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class } )
@ContextProvider( IAuthenticationContext.class )
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( { RequestLoginCredentialsKeys.class, CredentialsKeys.class })
public class RequestLoginCredentialsModule extends Module 
{
    public SequenceResult run( RunDirection direction )
    {
        // this module runs ONLY when not logged in
        IAuthenticationContext authenticationContext = getContextProvider().getContext( IAuthenticationContext.class );
        if (authenticationContext.isLoggedIn()) {
            // Forward goes on to the next step and any other direction steps back, so the sequence
            // moves past this module without stopping on it either way.
            if (direction == RunDirection.FORWARD) {
                return SequenceResult.createNext();
            } else {
                return SequenceResult.createBack();
            }
        }

        IGUIContainer container = getContextProvider()
                .getContainer(IGUIContainer.class);

        // A new page is created on each run that reaches this point.
        container.showPage(new RequestLoginCredentialsPage());

        return container.waitForModule();
    }
}
