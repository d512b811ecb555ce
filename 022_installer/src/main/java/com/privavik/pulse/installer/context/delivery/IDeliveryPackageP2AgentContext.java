package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

/**
 * P2 agent specific for the delivery package. It shall be used for
 * delivery packages which have p2-metadata and installs 
 * units rather than copying over binaries.
 *
 */
public interface IDeliveryPackageP2AgentContext extends ITypedContext {

	/**
	 * @return the {@link IProvisioningAgent} specific to this delivery package
	 */
	IProvisioningAgent getAgent();
	
	/**
	 * @param agent - the delivery package {@link IProvisioningAgent} which was set during
	 * the initialization
	 */
	void setAgent(IProvisioningAgent agent);
}
