/*
 * Shows the delivery package folder selection page in the GUI container and blocks until the user
 * leaves it, returning the container's result as this module's result. Before the page appears, it
 * stores an undo checkpoint in the directory selection checkpoint context. This happens only on
 * the first run. The annotations declare the container, configuration keys and contexts the module
 * reads, and the two contexts it provides.
 */
package com.privavik.pulse.installer.module.ui.delivery;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.directory.DirectorySelectionKeys;

@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer(value = { DirectorySelectionKeys.class })
@ContextConsumer(value = { IDeliveryPackageMetaContext.class,
		IConfigurationContext.class, IShellBrandingContext.class,
		IUndoInstallContext.class })
@ContextProvider(value = {
		IDeliveryPackageInstallationFolderContext.class,
		IDirectorySelectionUndoCheckpointContext.class })
public class DeliveryChoosePackageDirModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IUndoInstallContext undo = getContextProvider().getContext(
				IUndoInstallContext.class);
		IDirectorySelectionUndoCheckpointContext checkpoint = getContextProvider()
				.getContext(IDirectorySelectionUndoCheckpointContext.class);
		// Only the first pass takes a checkpoint. A value left by an earlier run, such as after
		// the user goes Back and returns, is kept, so revisiting the page does not replace it.
		if (checkpoint.getCheckpoint() == null) {
			checkpoint.setCheckpoint(undo.checkpoint());
		}
		IGUIContainer container = getContextProvider().getContainer(
				IGUIContainer.class);
		// A fresh page instance is built on each run. Its suggested folder comes from the
		// installation folder context, so an earlier choice is shown again.
		container.showPage(new DeliveryChoosePackageDirPage());
		return container.waitForModule();
	}

}
