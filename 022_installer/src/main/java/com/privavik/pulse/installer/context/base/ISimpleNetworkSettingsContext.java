/*
 * Holds the proxy server, port, user name and password, plus a flag for whether a proxy request is
 * being prepopulated.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

public interface ISimpleNetworkSettingsContext extends ITypedContext {
	
	String getProxyServer();
	void setProxyServer(String proxyServer);
	/**
	 * The port is a plain int, and the interface enforces no range on it.
	 */
	int getProxyPort();
	void setProxyPort(int proxyPort);
	String getProxyUserName();
	void setProxyUserName(String proxyUserName);
	String getProxyPassword();
	void setProxyPassword(String proxyPassword);

	void setPrepopulatingProxyRequest(boolean isPrepopulating);
	boolean isPrepopulatingProxyRequest();
}
