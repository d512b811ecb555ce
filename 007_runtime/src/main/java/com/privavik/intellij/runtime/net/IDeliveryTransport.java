package com.privavik.intellij.runtime.net;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An abstract service for connecting to the DC servers over whatever
 * transport. Implementations may use proxy server settings obtained from the IDE or OS,
 * etc. The interface decouples the client from the details of how to configure proxies to
 * get to the transport.
 * 
 */
public interface IDeliveryTransport {

	/**
	 * Negative, so it cannot collide with an HTTP status code. Used as the status code when a
	 * connection fails for any reason other than a timeout.
	 */
	int CONNECT_ERROR = -5;

	/**
	 * Tells the transport to setup itself for proxy support
	 */
	void setupForProxies();

	/**
	 * Executes a transport request and returns the response
	 * 
	 * @param request
	 *            the request
	 * @param monitor
	 *            a monitor to report progress on
	 * @return a response with details about the response
	 */
	TransportResponse execute( TransportRequest request,
			IProgressMonitor monitor );
}
