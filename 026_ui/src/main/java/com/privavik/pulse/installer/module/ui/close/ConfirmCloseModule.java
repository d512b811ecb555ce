/*
 * Shows a close-confirmation page and hands its outcome back to the module sequence. The page is a
 * GenericErrorPage built from the shell-close title and message keys, with one resume option and
 * one quit option. run shows it in the GUI container and returns whatever SequenceResult
 * gui.waitForModule() yields.
 */
package com.privavik.pulse.installer.module.ui.close;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.context.ui.base.ShellCloseKeys;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.choice.ChoicePageKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorKeys;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

@ContainerConsumer(IGUIContainer.class)
@ContextConsumer({
	IConfigurationContext.class,
	IShellBrandingContext.class
})
@ConfigurationConsumer({
	ShellCloseKeys.class,
	ChoicePageKeys.class,
	GenericErrorKeys.class
})
public class ConfirmCloseModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer gui = getContextProvider().getContainer(IGUIContainer.class);
		
		GenericErrorPage confirmPage = new GenericErrorPage(ShellCloseKeys.TITLE, ShellCloseKeys.MESSAGE);
		
		// The resume option takes a description key plus the literal "resume" string, while the
		// quit option below takes only its description key.
		confirmPage.addResumeOption(ShellCloseKeys.RESUME_DESCRIPTION, "resume");
		confirmPage.addQuitOption(ShellCloseKeys.QUIT_DESCRIPTION);
		
		gui.showPage(confirmPage);
		return gui.waitForModule();			
	}
}
