/*
 * Fills in the incompatible-error layout for an Eclipse that can't take the plugin. It supplies
 * the title and message keys, plus one extra option that jumps to the "change-directory" redirect.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ EclipseIncompatibleForPluginInstallKeys.class })
@ModuleOn(required = "change-directory")
public class EclipseIncompatibleForPluginInstallModule extends AbstractIncompatibleErrorModule {

	@Override
	protected GenericErrorPage.ErrorHandlingOption getExtraOption() {
		// A new option is built on every call. It is never null, so the base class always adds it
		// before details and quit.
		GenericErrorPage.ErrorHandlingOption option = new GenericErrorPage.ErrorHandlingOption(EclipseIncompatibleForPluginInstallKeys.CHANGE_IMAGE,
				EclipseIncompatibleForPluginInstallKeys.CHANGE_TITLE, EclipseIncompatibleForPluginInstallKeys.CHANGE_DESCRIPTION,
				createJumpResult("change-directory"));
		return option;
	}

	@Override
	protected TextKey getTitleKey() {
		return EclipseIncompatibleForPluginInstallKeys.TITLE;
	}

	@Override
	protected TextKey getMessageKey() {
		return EclipseIncompatibleForPluginInstallKeys.MESSAGE;
	}

}
