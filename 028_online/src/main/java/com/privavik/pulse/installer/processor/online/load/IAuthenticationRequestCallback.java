package com.privavik.pulse.installer.processor.online.load;

import org.eclipse.equinox.p2.core.UIServices;

/**
 * Mechanism to enable synchronous authentication requests.
 */
public interface IAuthenticationRequestCallback {

	/**
	 * Ask for a username and password for a certain location.
	 * 
	 * @param location
	 * @return If null, the user requested to cancel the download; otherwise, the
	 *         provided username and password.
	 */
	public UIServices.AuthenticationInfo getUsernamePassword(String location);

	/**
	 * Ask for a username and password for a certain location.
	 * 
	 * @param location
	 * @param previousAttempt
	 *            extra data for previous failed attempt
	 *
	 * @return If null, the user requested to cancel the download; otherwise, the
	 *         provided username and password.
	 */
	public UIServices.AuthenticationInfo getUsernamePassword(String location,
			UIServices.AuthenticationInfo previousAttempt);

}
