/*
 * Shows a fixed error page for a held install lock, offering retry and quit.
 */
package com.privavik.pulse.installer.module.ui.lock;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

@ConfigurationConsumer(InstallLockedKeys.class)
@ContainerConsumer(IGUIContainer.class)
public class InstallLockedModule extends AbstractErrorModule {

	@Override
	protected GenericErrorPage createErrorPage() {
		GenericErrorPage page = new GenericErrorPage(InstallLockedKeys.TITLE, InstallLockedKeys.MESSAGE);
		// The retry option jumps through the "retry" redirect id, so whoever configures this
		// module must supply that redirect.
		page.addRetryOption(InstallLockedKeys.RETRY_DESCRIPTION, "retry");
		page.addQuitOption(InstallLockedKeys.QUIT_DESCRIPTION);
		return page;
	}

}
