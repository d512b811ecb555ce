/*
 * Supplies the parsed installer instance model to the installer context. During init, an instance
 * already stored in the shared context data under the "instance" key is kept; otherwise the
 * instance file is read from the data source context, parsed as UTF-8 and stored under that key.
 * getInstallerInstance reads the same key, so it depends on init having run.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.parser.ModelParserFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@ContextConsumer(IInstallerDataSourceContext.class)
public class InstallerInstanceContextImpl extends TypedContext implements
		IInstallerInstanceContext {
	/**
	 * Key shared by init and getInstallerInstance in the context data.
	 */
	private static final String INSTALLER_INSTANCE = "instance";

	@Override
	public void init(IScopedContextProvider contextProvider,
			IInstallerContextData data) throws TypedContextInitException {
		super.init(contextProvider, data);
		
		// check the installer instance
		MInstallerInstance instance = (MInstallerInstance) data.getData(INSTALLER_INSTANCE);
		// Parsing happens only when no instance was stored, so a preset instance is never
		// replaced.
		if (instance == null) {
			IInstallerDataSourceContext dataSourceContext = contextProvider.getContext(IInstallerDataSourceContext.class);
			InputStream instanceData = dataSourceContext.getInstallerInstance();
			if (instanceData == null) 
				throw new TypedContextInitException("Could not read the installer instance file from the bundled installer contents.");
			
			try {
				 instance = ModelParserFactory.newParser().unmarshalInstance(new BufferedReader(new InputStreamReader(instanceData, "UTF-8")));
				data.setData(INSTALLER_INSTANCE, instance);
			} catch (Exception ex) {
				// Any parse failure, including an unsupported encoding, surfaces as an init
				// failure.
				throw new TypedContextInitException(ex);				
			} finally {
				// Closes the stream on success and failure alike; a failing close is ignored so it
				// cannot mask the parse result.
				try { instanceData.close(); } catch (IOException ioex) {}
			}
		}		
	}

	public IStatus validate() {
		return Status.OK_STATUS; // TODO validate installer instance
	}

	public MInstallerInstance getInstallerInstance() {
		return (MInstallerInstance)data.getData(INSTALLER_INSTANCE);			
	}

}
