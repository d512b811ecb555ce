/*
 * Runs the repair-mode choice as a GUI step: it shows a ChooseRepairModePage and blocks until the
 * container hands back the step's result. The annotations name the two mode ids, the GUI
 * container, the key sets and the contexts that the page reads.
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

@ModuleOn(required = { "factory-reset", "repair-configuration" })
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ ChooseRepairModeKeys.class, ChoicePageKeys.class })
@ContextConsumer({ IConfigurationContext.class, IShellBrandingContext.class, 
    IImagesContext.class, IInstallerInstanceContext.class, IUndoInstallContext.class })
public class ChooseRepairModeModule extends Module {

    @Override
    public SequenceResult run(RunDirection direction) {
        IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
        // The page receives this module so it can read the module's on-redirects and
        // on-processors.
        container.showPage(new ChooseRepairModePage(this));
        // direction is not consulted, so the page is shown both when moving forward and when
        // coming back.
        return container.waitForModule();
    }
}
