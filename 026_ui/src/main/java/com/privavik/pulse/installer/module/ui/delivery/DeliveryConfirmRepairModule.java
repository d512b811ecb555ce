/*
 * Shows the repair confirmation page in the GUI container and returns whatever result the
 * container reports once the user leaves the page. The annotations declare the contexts, container
 * and repair text keys the page depends on.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ContextConsumer(value = { IConfigurationContext.class,
		IImagesContext.class, IShellBrandingContext.class })
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(value = { DeliveryRepairKeys.class })
public class DeliveryConfirmRepairModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(
				IGUIContainer.class);
		// A new page is created on every run and then waited on, which blocks this module until
		// the container finishes the step.
		container.showPage(new DeliveryConfirmRepairPage());
		return container.waitForModule();
	}

}
