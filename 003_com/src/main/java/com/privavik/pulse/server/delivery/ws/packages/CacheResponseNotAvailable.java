/*
 * Checked exception raised when the update cache has no entry.
 */
package com.privavik.pulse.server.delivery.ws.packages;

public class CacheResponseNotAvailable extends Exception {
	private static final long serialVersionUID = 1413491L;
}
