/*
 * Error module shown after a failed support bundle upload. Its page offers a retry option and a
 * quit option, with texts from the upload-failed key set; it is bound to the GUI container and
 * closes without cancel.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(SupportBundleUploadFailedKeys.class)
public class SupportBundleUploadFailedModule extends AbstractErrorModule {

	@Override
	protected GenericErrorPage createErrorPage() {
		GenericErrorPage page = new GenericErrorPage(SupportBundleUploadFailedKeys.TITLE, SupportBundleUploadFailedKeys.MESSAGE);
		// "retry" is the identifier passed with the retry option.
		page.addRetryOption(SupportBundleUploadFailedKeys.RETRY_DESCRIPTION, "retry");
		page.addQuitOption(SupportBundleUploadFailedKeys.QUIT_DESCRIPTION);
		
		return page;
	}
}
