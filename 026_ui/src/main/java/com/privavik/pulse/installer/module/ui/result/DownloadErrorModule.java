/*
 * Builds the page shown when a download fails, adding the retry, details and quit options in that
 * order.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

@ContainerConsumer( IGUIContainer.class )
@ConfigurationConsumer( DownloadErrorKeys.class )
public class DownloadErrorModule extends AbstractErrorModule {

	protected GenericErrorPage createErrorPage() {
		GenericErrorPage page = new GenericErrorPage(DownloadErrorKeys.TITLE,
				DownloadErrorKeys.MESSAGE);
		// The "retry" string is passed alongside the retry description, and the page's own code
		// decides how it is used.
		page.addRetryOption(DownloadErrorKeys.RETRY_DESCRIPTION, "retry");
		page.addDetailsOption(DownloadErrorKeys.DETAILS_DESCRIPTION);
		page.addQuitOption(DownloadErrorKeys.QUIT_DESCRIPTION);
		return page;
	}
}
