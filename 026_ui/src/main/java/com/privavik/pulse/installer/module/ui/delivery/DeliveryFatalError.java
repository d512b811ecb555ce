/*
 * Shows the delivery fatal error page in the GUI container and returns the container's result
 * after the user acts on it. The annotations mark the page as closable without cancelling. They
 * list the error, support bundle, image and branding contexts it reads, and declare the support
 * bundle context as provided. The configuration keys come from this error page's own set plus the
 * shared choice, generic error, shell close and offer help sets that its GenericErrorPage base and
 * options draw on.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISupportBundleContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.module.ui.result.OfferHelpKeys;

@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ContextProvider(value = { ISupportBundleContext.class })
@ContextConsumer(value = { IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class, ISupportBundleContext.class,
		IUnexpectedErrorContext.class })
@ConfigurationConsumer(value = { DeliveryFatalErrorKeys.class,
		ChoicePageKeys.class, GenericErrorKeys.class, ShellCloseKeys.class,
		OfferHelpKeys.class })
public class DeliveryFatalError extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(
				IGUIContainer.class);
		// The page builds its own options, so this module only displays it and waits for the
		// container to finish.
		container.showPage(new DeliveryFatalErrorPage());
		return container.waitForModule();
	}

}
