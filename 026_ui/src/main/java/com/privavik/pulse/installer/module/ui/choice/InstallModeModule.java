/*
 * Runs the install-mode choice step of the installer by building an InstallModePage, handing it to
 * the GUI container and blocking until the container yields the step's result. The annotations
 * declare which key sets, contexts and container the module consumes and which option roles it may
 * be switched on for.
 */
package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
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

/**
 * The ModuleOn role ids match the ids of InstallModePage.ModeType, and the page offers a tile only
 * for an option whose id appears among the module's redirects.
 */
@CloseWithoutCancel
/*
 * configuration consumed keys
 */
@ConfigurationConsumer( { InstallModeKeys.class, ChoicePageKeys.class })
/* declare used contexts */
@ContextConsumer( { IConfigurationContext.class, IShellBrandingContext.class,
		IImagesContext.class, IInstallerInstanceContext.class,
		IUndoInstallContext.class })
@ContainerConsumer( IGUIContainer.class )
/*
 * module roles
 */
@ModuleOn(optional = { "option1", "option2", "option3", "option4", "option5",
		"option6" })
public class InstallModeModule extends Module {

	// Creates a new page on each run and ignores the direction. The returned result is whatever
	// the container produces once the page moves forward, back or closes.
	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider()
				.getContainer(IGUIContainer.class);

		// create the page
		InstallModePage page = new InstallModePage(this);

		// show it
		container.showPage(page);

		// and wait
		return container.waitForModule();
	}
}
