/*
 * Shows the credentials prompt for a requested authentication. It gets the GUI container, shows a
 * new AuthenticationCallbackPage and returns the SequenceResult that waitForModule hands back. The
 * annotations declare the contexts, container and key sets it uses. The direction argument is
 * ignored, so the page is shown whether the sequence arrives going forward or backward.
 */
package com.privavik.pulse.installer.module.ui.authentication;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContextConsumer( { IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class, IRequestedAuthenticationContext.class })
@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( { AuthenticationCallbackKeys.class, CredentialsKeys.class })
public class AuthenticationCallbackModule extends Module
{
    @Override
    public SequenceResult run( RunDirection direction )
    {
        IGUIContainer container =
            getContextProvider().getContainer( IGUIContainer.class );
        // A fresh page is built on each run, so its fields are filled again from the context in
        // createBodyContents rather than kept from an earlier showing.
        container.showPage( new AuthenticationCallbackPage() );
        return container.waitForModule();
    }
}
