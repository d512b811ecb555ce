package com.privavik.pulse.server.delivery.ws.installer;

/**
 * Specifies the type of authorization required to download and use a particular artifact.
 */

public interface IInstallerAuthorization {

	/**
	 * The kind of license the content is served under.
	 */
	ContentControlType getContentControlType();
	
	/**
	 * Milliseconds from the epoch when the content provided by the installer will expire.
	 * 
	 * @return expiration time, or -1 if the content will never expire.
	 */
	public long getInstallerLifespan();

}
