/*
 * Shows the page reporting a finished support bundle upload, then blocks until the user leaves it.
 * The page text comes from the title and message keys of SupportBundleSuccessKeys, which the
 * annotations declare as consumed configuration.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@CloseWithoutCancel
@ContextConsumer({IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class})
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(SupportBundleSuccessKeys.class)
public class SupportBundleUploadSuccessModule extends Module {

	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		
		// A new page object is built on every run, so each visit to this module shows a fresh
		// page.
		container.showPage(new SupportBundleUploadSuccessPage(SupportBundleSuccessKeys.TITLE, SupportBundleSuccessKeys.MESSAGE));
		
		// The container's result, not a fixed value, decides where the sequence goes next.
		return container.waitForModule();
	}
}
