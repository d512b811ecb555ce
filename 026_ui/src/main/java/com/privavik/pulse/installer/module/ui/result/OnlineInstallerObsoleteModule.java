/*
 * Error module that builds a page from the obsolete-installer keys with only a quit option; its
 * annotations bind it to the GUI container and to that key set, and mark it to close without
 * cancel.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;

@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(OnlineInstallerObsoleteKeys.class)
@CloseWithoutCancel
public class OnlineInstallerObsoleteModule extends AbstractErrorModule {

	@Override
	protected GenericErrorPage createErrorPage() {
		GenericErrorPage page = new GenericErrorPage(OnlineInstallerObsoleteKeys.TITLE, OnlineInstallerObsoleteKeys.MESSAGE);
		page.addQuitOption(OnlineInstallerObsoleteKeys.QUIT_DESCRIPTION);
		
		return page;
	}

}
