/*
 * Runs the simple network settings step by showing a ConfigureSimpleNetworkSettingsPage in the GUI
 * container and returning the SequenceResult from gui.waitForModule().
 */
package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsTestResultsContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;

@ConfigurationConsumer(ConfigureSimpleNetworkSettingsKeys.class)
@ContextConsumer({
	IConfigurationContext.class,
	IShellBrandingContext.class,
	ISimpleNetworkSettingsTestResultsContext.class
})
@ContainerConsumer(IGUIContainer.class)
@ContextProvider(ISimpleNetworkSettingsContext.class)
public class ConfigureSimpleNetworkSettingsModule extends Module {

	@Override
	public SequenceResult run(RunDirection direction) {
		IGUIContainer gui = getContextProvider().getContainer(IGUIContainer.class);
		gui.showPage(new ConfigureSimpleNetworkSettingsPage());
		
		return gui.waitForModule();
	}
}
