package com.privavik.pulse2.common.http;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * What an auto-detection tries: each proxy given, with the hosts reached directly, and a direct
 * connection when testDirect is set.
 */
public class ConnectionSettingsDetectionRequest {

	private final IProxyData[] proxies;
	private final String[] nonProxiedHosts;
	private final boolean testDirect;

	public ConnectionSettingsDetectionRequest(IProxyData[] proxies, String[] nonProxiedHosts, boolean testDirect) {
		this.proxies = proxies == null ? new IProxyData[0] : proxies;
		this.nonProxiedHosts = nonProxiedHosts;
		this.testDirect = testDirect;
	}

	public IProxyData[] getProxies() {
		return proxies;
	}

	public String[] getNonProxiedHosts() {
		return nonProxiedHosts;
	}

	public boolean isTestDirect() {
		return testDirect;
	}
}
