/*
 * Repeats the proxy settings fields and adds the outcome of a test: an int response code and an
 * IStatus response, each set independently through its own setter.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.core.runtime.IStatus;

public interface ISimpleNetworkSettingsTestResultsContext extends ITypedContext {

	String getProxyServer();

	void setProxyServer(String proxyServer);

	int getProxyPort();

	void setProxyPort(int proxyPort);

	String getProxyUserName();

	void setProxyUserName(String proxyUserName);

	String getProxyPassword();

	void setProxyPassword(String proxyPassword);

	int getResponseCode();

	void setResponseCode(int testResponseCode);

	IStatus getResponse();

	void setResponse(IStatus status);

}
