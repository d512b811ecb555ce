/*
 * Replaces the UI services of the shared p2 agent with the ones the authentication callback
 * context registers, then moves on to the next step.
 */
package com.privavik.pulse.installer.processor.online.authentication;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.UIServices;

/**
 * Installs authentication callbacks for the P2 operations
 * 
 */
@ContextProvider(IAuthCallbackContext.class)
public class RegisterAuthenticationCallbackProcessor extends Processor {

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		// P2Provider supplies the shared agent whose services are replaced.
		IProvisioningAgent agent = P2Provider.getAgent();
		UIServices uisvc = (UIServices) agent.getService(UIServices.class
				.getName());
		// UIServices is unregistered only when the agent has one; with none, the context registers
		// its own directly.
		if (uisvc != null) {
			agent.unregisterService(UIServices.class.getName(), uisvc);
		}
		// register our custom authenticator
		IAuthCallbackContext authCtx = getContextProvider()
				.getContext(IAuthCallbackContext.class);
		authCtx.registerUIServices(agent);
		return SequenceResult.createNext();
	}

}
