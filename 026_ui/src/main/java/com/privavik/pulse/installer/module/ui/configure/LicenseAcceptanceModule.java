/*
 * Installer sequence module that shows the license acceptance page unless stored license state
 * shows nothing left to accept. run checks the license storage context first and returns a plain
 * next result when that check passes. Otherwise it shows a new acceptance page in the GUI
 * container and returns whatever the container's waitForModule yields.
 */
package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IApplicableLicensesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ILicenseStorageContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

/**
 * UI module to prompt user for license acceptance.
 */
@ContextConsumer({IConfigurationContext.class, IShellBrandingContext.class, IApplicableLicensesContext.class})
@ContainerConsumer(IGUIContainer.class)
@ContextProvider(ILicenseStorageContext.class)
@ConfigurationConsumer(LicenseAcceptanceKeys.class)
public class LicenseAcceptanceModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		ILicenseStorageContext licenseStorageContext = getContextProvider()
				.getContext(ILicenseStorageContext.class);
		if (checkLicenseStorage(licenseStorageContext)) {
			return SequenceResult.createNext();
		}

		IGUIContainer container = getContextProvider()
				.getContainer(IGUIContainer.class);
		container.showPage(new LicenseAcceptancePage());
		// Blocks the module's result on the page, so the sequence continues with the page's own
		// navigation result.
		return container.waitForModule();
	}

	// Passes only when both lists are non-null, nothing is unaccepted and at least one license is
	// accepted; for example, two empty lists still show the page.
	private boolean checkLicenseStorage(ILicenseStorageContext
			licenseStorageContext) {
		if (licenseStorageContext.getUnacceptedLicenses() == null ||
				licenseStorageContext.getAcceptedLicenses() == null) {
			return false;
		}
		if (!licenseStorageContext.getUnacceptedLicenses().isEmpty() ||
				licenseStorageContext.getAcceptedLicenses().isEmpty()) {
			return false;
		}
		return true;
	}
}
