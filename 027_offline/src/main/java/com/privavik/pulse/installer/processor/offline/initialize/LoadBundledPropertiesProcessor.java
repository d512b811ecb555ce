/*
 * Reads properties.xml from the installer data source and wraps it in OneInstallPropertyServices.
 * It registers that object in the properties context and through
 * DelegatingPropertyService.setInstance. A missing file stops the run with
 * IllegalArgumentException, and services of that type already in the context make the step a
 * no-op.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IPropertiesContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse.installer.processor.offline.internal.OneInstallPropertyServices;
import com.privavik.pulse2.client.common.DelegatingPropertyService;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextConsumer( { IInstallerDataSourceContext.class, IConfigurationContext.class })
@ContextProvider(IPropertiesContext.class)
public class LoadBundledPropertiesProcessor extends Processor {

	private static final String PROPERTIES_FILE = "properties.xml";

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		IPropertiesContext propertiesContext = getContextProvider().getContext(IPropertiesContext.class);
		Object currentPropertyServices = propertiesContext.getPropertyServices();
		
		// A repeat run finds the services already installed and returns without rereading the
		// file.
		if(currentPropertyServices instanceof OneInstallPropertyServices)
		{
			return SequenceResult.createNext();
		}
		
		IInstallerDataSourceContext dataSourceContext = getContextProvider().getContext(IInstallerDataSourceContext.class);
		NamedInputStream propertiesInputStream = dataSourceContext.getData(PROPERTIES_FILE);
		if(propertiesInputStream != null)
		{	
			OneInstallPropertyServices oneInstallPropertyServices = new OneInstallPropertyServices(propertiesInputStream, InstallLog.install());
			propertiesContext.setDelegatingPropertyServices(oneInstallPropertyServices);
			// The context and the setInstance registration hold the same object, so both see
			// identical properties.
			DelegatingPropertyService.setInstance(oneInstallPropertyServices);
		}else
		{
			throw new IllegalArgumentException("Unable to find installer properties");
		}
		
		return SequenceResult.createNext();
	}
}
