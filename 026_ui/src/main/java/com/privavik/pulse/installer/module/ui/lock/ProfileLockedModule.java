/*
 * Shows a fixed error page when a profile is locked. The page has a title and message from
 * ProfileLockKeys, a retry option and a quit option. It also declares the configuration and shell
 * branding contexts among the contexts it consumes.
 */
package com.privavik.pulse.installer.module.ui.lock;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class })
@ConfigurationConsumer(ProfileLockKeys.class)
@ContainerConsumer(IGUIContainer.class)
public class ProfileLockedModule extends AbstractErrorModule {

	@Override
	protected GenericErrorPage createErrorPage() {
		GenericErrorPage page = new GenericErrorPage(ProfileLockKeys.TITLE, ProfileLockKeys.MESSAGE);
		// Retry is added before quit, so it appears first. It jumps through the "retry" redirect
		// id.
		page.addRetryOption(ProfileLockKeys.RETRY_DESCRIPTION, "retry");
		page.addQuitOption(ProfileLockKeys.QUIT_DESCRIPTION);
		return page;
	}

}
