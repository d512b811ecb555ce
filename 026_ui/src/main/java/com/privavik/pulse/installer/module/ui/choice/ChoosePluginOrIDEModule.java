/*
 * A module that shows the plugin-or-IDE choice page in the GUI container and returns the sequence
 * result the container hands back once the page is done. Its annotations declare the configuration
 * keys, contexts and container it uses, and ModuleOn ties it to the "plugin" requirement.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ConfigurationConsumer({ ChoosePluginOrIDEKeys.class,
		ChoicePageKeys.class })
@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class, IImagesContext.class, 
    IInstallerInstanceContext.class, IUndoInstallContext.class })
@ContainerConsumer(IGUIContainer.class)
@ModuleOn(required = "plugin")
public class ChoosePluginOrIDEModule extends Module {

	// The direction is never checked, so running backward into this step shows the page again
	// rather than passing through it.
	@Override
	public SequenceResult run(RunDirection direction) {
        IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		container.showPage(new ChoosePluginOrIDEPage());
		return container.waitForModule();
	}

}
