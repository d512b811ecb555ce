/*
 * Shows the invite-welcome message page and blocks until the user leaves it. The module's
 * SequenceResult is whatever the GUI container reports when that wait ends.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContextConsumer({ IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class })
@ConfigurationConsumer(AcceptInviteWelcomeKeys.class)
@ContainerConsumer(IGUIContainer.class)
public class AcceptInviteWelcomeModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		// The page is shown only when the module is entered going backward or forward. For any
		// other direction, nothing new is shown before waiting.
		switch (direction) {
		case BACKWARD:
		case FORWARD:
			container.showPage(new AcceptInviteWelcomePage());
			break;
		default:
			break;
		}

		// Blocks on the container. The returned result decides where the sequence goes next.
		return container.waitForModule();
	}

}
