/*
 * Shows a fixed error page for an incomplete download.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

@ConfigurationConsumer(IncompleteDownloadKeys.class)
@ContainerConsumer(IGUIContainer.class)
public class IncompleteDownloadModule extends AbstractErrorModule {

	@Override
	protected GenericErrorPage createErrorPage() {
		GenericErrorPage page = new GenericErrorPage(IncompleteDownloadKeys.TITLE, IncompleteDownloadKeys.MESSAGE);
		// Quit is the only option on this page, so retry and redirect jumps are not offered.
		page.addQuitOption(IncompleteDownloadKeys.QUIT_DESCRIPTION);
		return page;
	}

}
