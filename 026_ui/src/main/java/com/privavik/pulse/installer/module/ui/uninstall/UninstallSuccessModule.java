/*
 * Ends the uninstall wizard by showing one of two success pages, chosen by whether the installer
 * warning context holds any warnings. It then returns whatever the container reports when the user
 * leaves the page.
 */
package com.privavik.pulse.installer.module.ui.uninstall;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@CloseWithoutCancel
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ UninstallSuccessKeys.class, UninstallSuccessWithWarningsKeys.class})
@ContextConsumer({IShellBrandingContext.class, IInstallerWarningContext.class})
public class UninstallSuccessModule extends Module {

	public SequenceResult run(RunDirection direction) {
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);

		TitledContentPage page = null;
		IInstallerWarningContext installerWarningContext = getContextProvider().getContext(IInstallerWarningContext.class);
		// Even a single warning selects the page that lists them; with none, the plain page with
		// the success image is shown.
		if (installerWarningContext.hasWarnings()) {
			page = new UninstallSuccessWithWarningsPage();
		} else {
			page = new UninstallSuccessPage();
		}
		container.showPage(page);

		// Both pages disable back and cancel, so the forward button, which yields a next result,
		// is the normal way out.
		return container.waitForModule();
	}
}
