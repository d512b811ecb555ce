/*
 * Declares the context through which the installer keeps an authentication callback and installs
 * UI services on a p2 provisioning agent. RegisterAuthenticationCallbackProcessor calls
 * registerUIServices after it removes the agent's existing UIServices.
 */
package com.privavik.pulse.installer.processor.online.authentication;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

public interface IAuthCallbackContext extends ITypedContext {

	public void setAuthCallback(IAuthenticationRequestCallback authCallback);

	public IAuthenticationRequestCallback getAuthCallback();

	public void registerUIServices(IProvisioningAgent agent);

	/**
	 * Prepare active operations for a potential authorization operation
	 */
	public void prepareForPotentialAuthorization(String operation);
}
