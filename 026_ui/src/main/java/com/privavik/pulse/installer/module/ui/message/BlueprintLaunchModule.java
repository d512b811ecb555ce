/*
 * Shows the launch page, waits for the user, then runs the module's common processors if the user
 * went forward with the launch checkbox ticked. The page's state is read only after the wait
 * returns, once the user has made a choice.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Marks the module as closable without a cancel. This matches the page, whose canCancel returns
 * false.
 */
@CloseWithoutCancel
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class})
@ConfigurationConsumer(BlueprintLaunchKeys.class)
@ContainerConsumer(IGUIContainer.class)
public class BlueprintLaunchModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		BlueprintLaunchPage page = new BlueprintLaunchPage();
		container.showPage(page);
		SequenceResult result = container.waitForModule();
		// Both conditions are needed. Going back, or going forward with the box unticked, returns
		// the result without running anything.
		if (result.getType() == SequenceResult.SequenceResultType.NEXT && page.shouldLaunch()) {
			// The processors run one after another on this thread with a NullProgressMonitor, so
			// no progress is reported. The raw-list cast only changes the static element type.
			for (Processor processor : (List<Processor>) (List) getCommonProcessors()) {
				processor.run(new NullProgressMonitor());
			}
		}
		return result;
	}

}
