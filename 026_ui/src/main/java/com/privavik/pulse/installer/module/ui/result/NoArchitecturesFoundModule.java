/*
 * Error module for the case where no architectures are found. Its annotations declare the GUI
 * container, the configuration and shell branding contexts, and NoArchitecturesFoundKeys as what
 * it consumes.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({IConfigurationContext.class, IShellBrandingContext.class})
@ConfigurationConsumer({ NoArchitecturesFoundKeys.class })
public class NoArchitecturesFoundModule extends AbstractErrorModule {

	@Override
	protected GenericErrorPage createErrorPage() {
        // The page gets a title and message plus a single quit option, so it offers neither resume
        // nor details.
        GenericErrorPage errorPage = new GenericErrorPage( 
        		NoArchitecturesFoundKeys.TITLE, NoArchitecturesFoundKeys.MESSAGE );
        errorPage.addQuitOption( NoArchitecturesFoundKeys.QUIT_DESCRIPTION );
        return errorPage;
	}
}
