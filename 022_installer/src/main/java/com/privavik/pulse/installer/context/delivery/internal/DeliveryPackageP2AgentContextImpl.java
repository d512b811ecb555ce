/*
 * Stores and returns a provisioning agent under one key of the typed context's data store.
 * validate always reports OK, because no stored value is checked.
 */
package com.privavik.pulse.installer.context.delivery.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

public class DeliveryPackageP2AgentContextImpl extends TypedContext
		implements IDeliveryPackageP2AgentContext {
	
	private static final String AGENT = "delivery_p2_agent";

	public IStatus validate() {
		return Status.OK_STATUS;
	}

	public IProvisioningAgent getAgent() {
		return (IProvisioningAgent)data.getData(AGENT);
	}

	public void setAgent(IProvisioningAgent agent) {
		data.setData(AGENT, agent);
	}

}
