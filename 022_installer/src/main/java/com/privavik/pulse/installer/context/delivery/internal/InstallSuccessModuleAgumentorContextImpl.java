/*
 * Keeps a skip-processors flag in the typed context's data store, and init only hands its
 * arguments to the base class. validate always reports OK.
 */
package com.privavik.pulse.installer.context.delivery.internal;

import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.delivery.IInstallSuccessModuleAugmentorContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class InstallSuccessModuleAgumentorContextImpl extends TypedContext
		implements IInstallSuccessModuleAugmentorContext {
	private static final String SKIP_PROCESSORS = "skip_processors";

	@Override
	public void init(IScopedContextProvider context, IInstallerContextData data)
			throws TypedContextInitException {
		super.init(context, data);
	}

	public IStatus validate() {
		return Status.OK_STATUS;
	}
	
	public void setSkipProcessors(boolean skipProcessors) {
		data.setData(SKIP_PROCESSORS, skipProcessors);
	}
	
	public boolean isSkipProcessors() {
		// An absent value reads as false, so the flag is off until setSkipProcessors(true) is
		// called. This also holds after the key has been removed from the store.
		Boolean data = (Boolean)this.data.getData(SKIP_PROCESSORS);
		return data == null ? false : data; 
	}

}
