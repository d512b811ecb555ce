/*
 * Holds one DelegatingPropertyService through a setter and a getter whose names differ.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse2.client.common.DelegatingPropertyService;

public interface IPropertiesContext extends ITypedContext {

	public void setDelegatingPropertyServices(DelegatingPropertyService propertyServices);
	public DelegatingPropertyService getPropertyServices();
	
}
