package com.privavik.pulse2.client.common.launcher.internal;

import java.net.URI;

/**
 * Where the client runs from: the server it belongs to, against which the addresses a blueprint
 * names relative to it are resolved.
 */
public class DefaultLocalEnvironment {

	private final URI serverURI;

	public DefaultLocalEnvironment(URI serverURI) {
		this.serverURI = serverURI;
	}

	public URI getServerURI() {
		return serverURI;
	}

	/**
	 * The address as an absolute one: a relative address is taken relative to the server.
	 */
	public URI resolve(URI address) {
		if (address == null || address.isAbsolute() || serverURI == null)
			return address;
		return serverURI.resolve(address);
	}
}
