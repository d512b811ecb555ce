package com.privavik.pulse.server.delivery.common;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The URIs the server is reached at. The control server URI is the server's own base address,
 * http://&lt;server.hostname&gt;:&lt;listening.port&gt; with no trailing slash; the host and port default to
 * those the HTTP service listens on.
 */
public class DeliveryServerURIsService {

	private static final DeliveryServerURIsService instance = new DeliveryServerURIsService();

	public static DeliveryServerURIsService getInstance() {
		return instance;
	}

	public URI getControlServerURI() {
		String host = System.getProperty("server.hostname",
				System.getProperty("org.eclipse.equinox.http.jetty.http.host", "localhost"));
		String port = System.getProperty("listening.port",
				System.getProperty("org.osgi.service.http.port", "80"));
		try {
			return new URI("http", null, host, Integer.parseInt(port), null, null, null);
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Invalid server address " + host + ":" + port, e);
		}
	}
}
