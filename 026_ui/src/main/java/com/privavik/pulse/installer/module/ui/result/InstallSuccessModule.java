/*
 * Shows the install success page and then, if allowed, runs the module's common processors. The
 * page variant is picked by the warning context: InstallSuccessWithWarningsPage when warnings
 * exist, otherwise InstallSuccessPage. The module blocks until the page finishes. Processors run
 * only when the result is null or NEXT and the page's shouldLaunch is true. They run in list order
 * with a NullProgressMonitor, and the first one that returns a JUMP ends the loop, with its result
 * replacing the page's.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.delivery.IInstallSuccessModuleAugmentorContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A module to display the install success page
 */
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class, IInstallerWarningContext.class })
@ContextOptionalConsumer(IInstallSuccessModuleAugmentorContext.class)
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ InstallSuccessKeys.class,
	InstallSuccessWithWarningsKeys.class })
@CloseWithoutCancel
public class InstallSuccessModule extends Module {

	@Override
	public SequenceResult run(Module.RunDirection direction) {
		IGUIContainer container = getContextProvider()
				.getContainer(IGUIContainer.class);
		IInstallerWarningContext warnings = getContextProvider()
				.getContext(IInstallerWarningContext.class);
		AbstractInstallSuccessPage page = null;
		if (warnings.hasWarnings())
			page = new InstallSuccessWithWarningsPage();
		else
			page = new InstallSuccessPage();

		container.showPage(page);
		// Blocks until the page produces a result through the container.
		SequenceResult result = container.waitForModule();

		// A null result counts as success here, the same as NEXT; any other result type is
		// returned without running processors.
		if (result == null
				|| result.getType() == SequenceResult.SequenceResultType.NEXT) {
			// result was OK, let's launch processors if necessary
			if (page.shouldLaunch()) {
				for (Processor p : getCommonProcessors()) {
					SequenceResult processorResult = p.run(new NullProgressMonitor());
					// A jump from a processor is logged as a warning, the remaining processors are
					// skipped, and that jump becomes the module's result.
					if (SequenceResult.SequenceResultType.JUMP == processorResult.getType()) {
						InstallLog
								.install()
								.log(
										Level.WARNING,
										"Received jump from "
												+ p
												+ " skipping the rest of the processors");
						return processorResult;
					}
				}
			}
		}

		// Without a jump the page's own result is returned, including null.
		return result;
	}
}
