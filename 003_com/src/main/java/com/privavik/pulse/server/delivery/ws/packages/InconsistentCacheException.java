/*
 * Unchecked IllegalStateException subtype with no added fields or behaviour.
 */
package com.privavik.pulse.server.delivery.ws.packages;

public class InconsistentCacheException extends IllegalStateException {

	private static final long serialVersionUID = 6088950423836698057L;
}
