package com.privavik.pulse.server.delivery.ws.installer;

/**
 * Content is provided on the basis of an evaluation license.
 */

public class EvaluationAuthorized implements IInstallerAuthorization {
	/**
	 * Absolute expiry in ms since the epoch, returned unchanged as the lifespan. It is not a
	 * duration.
	 */
	private final long expiresOn;
	
	public EvaluationAuthorized(long expiresOn) {
		this.expiresOn = expiresOn;
	}

	@Override
	public ContentControlType getContentControlType() {
		return ContentControlType.TRIAL;
	}

	@Override
	public long getInstallerLifespan() {
		return expiresOn;
	}
}
