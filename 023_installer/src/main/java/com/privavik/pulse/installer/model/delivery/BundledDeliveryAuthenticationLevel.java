package com.privavik.pulse.installer.model.delivery;

/**
 * Who may reach a bundled delivery package. The constant names are written to the XML, so
 * AUTHENTICIATED keeps its spelling. Only PUBLIC needs no login.
 */
public enum BundledDeliveryAuthenticationLevel {
	PUBLIC(false),
	AUTHENTICIATED(true),
	RESTRICTED(true),
	ADMINS_ONLY(true);

	private final boolean needsLogin;

	private BundledDeliveryAuthenticationLevel(boolean needsLogin) {
		this.needsLogin = needsLogin;
	}

	public boolean requiresLogin() {
		return needsLogin;
	}
}
