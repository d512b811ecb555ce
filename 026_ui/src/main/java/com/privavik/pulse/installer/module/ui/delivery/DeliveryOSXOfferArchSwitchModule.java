/*
 * Installer module that shows the architecture-switch page and returns whatever result the GUI
 * container yields once the page finishes. Its annotations declare what it uses: it provides
 * IProfileSwitchTo64Context, which the page writes in goForward, and it consumes the
 * configuration, branding, images, instance and undo contexts and the two key sets the page reads.
 * The optional name "switch" on ModuleOn is the same name the page uses for its jump result and
 * for looking up the module's processors. The page holds this module only so it can ask for those
 * processors.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileSwitchTo64Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;

@CloseWithoutCancel
@ContextProvider({ IProfileSwitchTo64Context.class })
@ConfigurationConsumer({ DeliveryOSXOfferArchSwitchKeys.class, ChoicePageKeys.class})
@ContextConsumer({IConfigurationContext.class, IShellBrandingContext.class, IImagesContext.class, IInstallerInstanceContext.class, IUndoInstallContext.class})
@ContainerConsumer(IGUIContainer.class)
@ModuleOn(optional="switch")
public class DeliveryOSXOfferArchSwitchModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		// The direction argument is not used, so the same page is shown whether the sequence
		// enters this module moving forward or backward.
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new DeliveryOSXOfferArchSwitchPage(this));
		return container.waitForModule();
	}

}
