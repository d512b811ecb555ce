/*
 * Error module that supplies AbstractErrorModule with a page for the case where no architectures
 * remain. The page message depends on whether the optional DOWNLOAD_ENABLED setting is present.
 * The page offers a continue option with the RETURN action and a quit option.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({IConfigurationContext.class, IShellBrandingContext.class})
@ConfigurationConsumer(DeliveryWarnNoArchitecturesRemainingKeys.class)
public class DeliveryWarnNoArchitecturesRemainingModule extends
		AbstractErrorModule {

	@Override
	protected GenericErrorPage createErrorPage() {
	    // Example: with installer.downloaded.jre configured, get returns a non-null value and the
	    // page shows MESSAGE_DOWNLOAD; with it absent, get returns null and the page shows
	    // MESSAGE.
	    TextKey messageKey = getContextProvider().getContext(IConfigurationContext.class).get(DeliveryWarnNoArchitecturesRemainingKeys.DOWNLOAD_ENABLED) != null ? DeliveryWarnNoArchitecturesRemainingKeys.MESSAGE_DOWNLOAD : DeliveryWarnNoArchitecturesRemainingKeys.MESSAGE; 
		GenericErrorPage errorPage = new GenericErrorPage(
				DeliveryWarnNoArchitecturesRemainingKeys.TITLE, messageKey);

		// The continue option reuses the generic resume image, takes its title and description
		// from this module's keys, uses the RETURN action and has the identifier "continue".
		errorPage.addOption(new GenericErrorPage.ErrorHandlingOption(GenericErrorKeys.RESUME_IMAGE,
				DeliveryWarnNoArchitecturesRemainingKeys.CONTINUE_TITLE, 
				DeliveryWarnNoArchitecturesRemainingKeys.CONTINUE_DESCRPTION,
				GenericErrorPage.ErrorHandlingAction.RETURN, "continue"));
		// Only the description is passed for the quit option.
		errorPage.addQuitOption(DeliveryWarnNoArchitecturesRemainingKeys.QUIT_DESCRIPTION);
		return errorPage;
	}

}
