package com.privavik.pulse.common.delivery.ws;

/**
 * The answer of AuthenticationKey.isAuthorized.
 */
public enum ClientAuthorization {
	AUTHORIZED, UNAUTHORIZED, EXPIRED_CLIENT
}
