package com.privavik.pulse.server.delivery.ws.installer;

/**
 * Content is provided on the basis of an active and valid license, without any time restriction.
 */

public class AlwaysAuthorized implements IInstallerAuthorization {

	@Override
	public ContentControlType getContentControlType() {
		return ContentControlType.REGISTERED;
	}

	@Override
	public long getInstallerLifespan() {
		// -1 means the content never expires.
		return -1;
	}
}
