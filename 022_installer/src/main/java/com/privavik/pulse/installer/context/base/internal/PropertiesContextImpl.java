package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IPropertiesContext;
import com.privavik.pulse2.client.common.DelegatingPropertyService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of {@link IPropertiesContext}.
 */
public class PropertiesContextImpl extends TypedContext implements IPropertiesContext  {

	/** Key for accessing the delegating property service impl */
	private final static String PROPSERVICE = "propertyservice";
	
	// inherit documentation
	public IStatus validate() {
		// Nothing is checked, so a context without a property service still validates.
		return Status.OK_STATUS;
	}

	// inherit documentation
	public void setDelegatingPropertyServices(DelegatingPropertyService s) {
		data.setData(PROPSERVICE, s);
	}
	
	// inherit documentation
	public DelegatingPropertyService getPropertyServices() {
		// The getter and setter names differ, but both use the same key.
		return (DelegatingPropertyService) data.getData(PROPSERVICE);
	}

}
