package com.privavik.pulse2.common.http;

import java.net.URI;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * Connection settings given by hand (or read back from the saved settings).
 */
public class ConnectionSettings extends AbstractConnectionSettings {

	public ConnectionSettings(CommunicationsLibrary library, IProxyData[] proxies, String[] nonProxiedHosts, URI serverURI) {
		super(library, proxies, nonProxiedHosts, serverURI);
	}

	public boolean isSystemProxySettings() {
		return false;
	}
}
