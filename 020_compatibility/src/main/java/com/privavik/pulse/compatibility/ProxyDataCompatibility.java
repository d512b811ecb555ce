/*
 * Static factory that builds the Eclipse internal ProxyData from a type, host, port,
 * authentication flag and user id.
 */
package com.privavik.pulse.compatibility;

import org.eclipse.core.internal.net.ProxyData;

public class ProxyDataCompatibility {

	public static ProxyData newProxyData(String type, String host, int port, boolean needAuthentication, String userId) {
		return new ProxyData(type, host, port, needAuthentication, userId);
	}
}
