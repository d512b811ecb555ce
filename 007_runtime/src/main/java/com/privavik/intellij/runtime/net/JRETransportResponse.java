/*
 * Answers every query by delegating to the HttpURLConnection that JRETransport stores through
 * setConnection, so that setter must run before any other method. The body is read straight from
 * the connection, and close disconnects it.
 */
package com.privavik.intellij.runtime.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Transport response from using JRE facilities
 * 
 */
public class JRETransportResponse extends TransportResponse {

	private HttpURLConnection connection;

	public JRETransportResponse( TransportRequest request ) {
		super( request );
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	@Override
	public void close() {
		// After this, the other methods work against a disconnected connection.
		connection.disconnect();
	}

	@Override
	public String getHeader( String header ) {
		return connection.getHeaderField( header );
	}

	@Override
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public void setConnection( HttpURLConnection connection ) {
		this.connection = connection;
	}
}
