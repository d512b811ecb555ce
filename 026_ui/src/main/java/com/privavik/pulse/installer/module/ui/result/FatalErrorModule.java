/*
 * Builds the page shown after a fatal error, with wording and options that depend on whether a
 * support bundle exists.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.ISupportBundleContext;

@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextProvider(ISupportBundleContext.class)
@ConfigurationConsumer(FatalErrorKeys.class)
public class FatalErrorModule extends AbstractErrorModule {

	protected GenericErrorPage createErrorPage() {
		// The bundle is looked up each time the page is built, so one produced later is still
		// seen.
		ISupportBundleContext supportBundleContext = 
			getContextProvider(
				).getContext(ISupportBundleContext.class);
		// A non-null bundle selects DESCRIPTION and adds a details option, while a null bundle
		// selects DESCRIPTION_WITHOUT_BUNDLE and leaves details out.
		GenericErrorPage page = new GenericErrorPage(
				FatalErrorKeys.TITLE,
				supportBundleContext.getSupportBundle() != null ? 
						FatalErrorKeys.DESCRIPTION : 
						FatalErrorKeys.DESCRIPTION_WITHOUT_BUNDLE
				);
		if (supportBundleContext.getSupportBundle() != null)
			page.addDetailsOption(FatalErrorKeys.DETAILS_DESCRIPTION);
		// Added in both cases, so every page built here offers at least the quit option.
		page.addQuitOption(FatalErrorKeys.QUIT_DESCRIPTION);
		return page;
	}
}
