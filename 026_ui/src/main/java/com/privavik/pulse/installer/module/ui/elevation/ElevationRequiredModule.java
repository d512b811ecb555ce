/*
 * Builds the error page shown when the installer lacks elevated rights, offering up to two jump
 * options plus quit. Which options appear depends on which of the optional "options" and "retry"
 * redirects this module was configured with.
 */
package com.privavik.pulse.installer.module.ui.elevation;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

import java.util.SortedSet;

/**
 * Both redirect ids are optional, so the page may end up with no jump options and only the quit
 * option.
 */
@ConfigurationConsumer(ElevationRequiredKeys.class)
@ContainerConsumer(IGUIContainer.class)
@ModuleOn(optional = { "options", "retry" })
public class ElevationRequiredModule extends AbstractErrorModule {

	@Override
	protected GenericErrorPage createErrorPage() {
		
		GenericErrorPage page = new GenericErrorPage(ElevationRequiredKeys.TITLE, ElevationRequiredKeys.MESSAGE);
		
		GenericErrorPage.ErrorHandlingOption options = null;
		GenericErrorPage.ErrorHandlingOption retry = null;
		
		// If the same id appears twice, the later match replaces the option built earlier, so at
		// most one of each is kept.
		for (MOnRedirect redirect : (SortedSet<MOnRedirect>) (SortedSet) getOnRedirects()) {
			if (redirect.getId().equals("options")) {
				options = new GenericErrorPage.ErrorHandlingOption(ElevationRequiredKeys.OPTIONS_IMAGE, ElevationRequiredKeys.OPTIONS_TITLE,
						ElevationRequiredKeys.OPTIONS_DESCRIPTION, createJumpResult("options"));
			}
			if (redirect.getId().equals("retry")) {
				retry = new GenericErrorPage.ErrorHandlingOption(GenericErrorKeys.RETRY_IMAGE, GenericErrorKeys.RETRY_TITLE,
						ElevationRequiredKeys.RETRY_DESCRIPTION, createJumpResult("retry"));
			}
		}

		// Options are added after the loop so "options" always comes before "retry" on the page,
		// whatever order the sorted redirects have.
		if (options != null) {
			page.addOption(options);
		}
		if (retry != null) {
			page.addOption(retry);
		}


		// The quit option is added last and unconditionally.
		page.addQuitOption(ElevationRequiredKeys.QUIT_DESCRIPTION);
		
		return page;
	}

}
