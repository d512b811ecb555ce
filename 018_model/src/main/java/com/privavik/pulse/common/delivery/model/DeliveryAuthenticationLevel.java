/*
 * Access levels for a delivery, each fixing whether login is required; PUBLIC is the only level
 * that needs none.
 */
package com.privavik.pulse.common.delivery.model;

public enum DeliveryAuthenticationLevel {
	PUBLIC(false),
	AUTHENTICIATED(true),
	RESTRICTED(true),
	ADMINS_ONLY(true),
	INHERITED(true);
	
	private boolean needsLogin;
	
	private DeliveryAuthenticationLevel(boolean needsLogin) {
		this.needsLogin = needsLogin;
	}

	public boolean requiresLogin() {
		return needsLogin;
	}
}
