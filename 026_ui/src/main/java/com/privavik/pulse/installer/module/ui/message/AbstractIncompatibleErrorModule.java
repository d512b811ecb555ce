/*
 * Builds the shared layout for "incompatible" error pages. Subclasses supply the title key, the
 * message key and an optional extra option. This method adds that option first, then details and
 * quit. The page type formats its text with the current error description.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

@ConfigurationConsumer(GenericIncompatibleErrorKeys.class)
public abstract class AbstractIncompatibleErrorModule extends AbstractErrorModule {

	@Override
	protected GenericErrorPage createErrorPage() {
		GenericIncompatibleErrorPage page = new GenericIncompatibleErrorPage(getTitleKey(), getMessageKey());

		// A null return means the page shows only the details and quit options.
		GenericErrorPage.ErrorHandlingOption option = getExtraOption();
		if (option != null) {
			page.addOption(option);
		}

		// Details and quit are always added after the extra option, so the subclass option is
		// listed first.
		page.addDetailsOption(GenericIncompatibleErrorKeys.DETAILS_DESCRIPTION);
		page.addQuitOption(GenericIncompatibleErrorKeys.QUIT_DESCRIPTION);

		return page;
	}

	/**
	 * Subclasses may return null to skip the extra option.
	 */
	protected abstract GenericErrorPage.ErrorHandlingOption getExtraOption();

	protected abstract TextKey getTitleKey();

	protected abstract TextKey getMessageKey();
}
