/*
 * Sends one HTTP request per execute call over an HttpURLConnection opened through the IDE's
 * HttpConfigurable, and records the outcome as a status on a JRETransportResponse that keeps the
 * connection for later reading. The request supplies the URI, method and timeouts, and for POST a
 * body taken from its input stream or, failing that, its byte array. The monitor is checked for
 * cancellation before the body is sent and again after the response code arrives. Failures are
 * caught and turned into an error or cancel status rather than thrown.
 */
package com.privavik.intellij.runtime.net;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.net.HttpConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;

/**
 * A delivery transport that uses HttpURLConnection connections opened
 * through the IDE's HTTP configuration.
 * 
 */
public class JRETransport implements IDeliveryTransport {

	@Override
	public void setupForProxies() {
		// nothing to do here
	}

	@Override
	public TransportResponse execute( TransportRequest request,
			IProgressMonitor monitor ) {
		URI uri = request.getUri();
		JRETransportResponse response = new JRETransportResponse( request );
		try {
			HttpURLConnection connection = HttpConfigurable.getInstance().openHttpConnection(URIUtil.toUnencodedString(uri));
			// The connection is attached before any further setup, so later failures still leave
			// it reachable through the response.
			response.setConnection( connection );
			connection.setAllowUserInteraction( true );
			connection.setRequestProperty( "User-Agent", getUserAgentValue() );
			// Zero or negative timeouts are skipped, leaving the connection's own defaults in
			// place.
			if( request.getConnectTimeout() > 0 ) {
				connection.setConnectTimeout( request.getConnectTimeout() );
			}
			if( request.getReadTimeout() > 0 ) {
				connection.setReadTimeout( request.getReadTimeout() );
			}
			connection.setRequestMethod( request.getMethod().toHTTPString() );
			if( monitor.isCanceled() ) {
				response.setStatus( Status.CANCEL_STATUS );
				return response;
			}
			switch( request.getMethod() ) {
			case GET:
				connection.setDoInput( true );
				break;

			case POST:
				connection.setDoInput( true );
				connection.setDoOutput( true );
				byte[] data = request.getRequestData();
				InputStream in = request.getInputStream();
				// A stream body takes precedence over the byte array; if both are null, the POST
				// goes out with no body.
				if( in != null ) {
					sendInputStream( connection, in, (int) request
							.getInputStreamContentLength() );
				} else if( data != null ) {
					sendBytes( connection, data );
				}
				break;

			default:
				break;
			}
			// This call blocks until the server answers and, for GET and HEAD, is what actually
			// sends the request.
			int responseCode = connection.getResponseCode();
			if( monitor.isCanceled() ) {
				response.setStatus( Status.CANCEL_STATUS );
				return response;
			}
			// Only 407 becomes an error status; every other code, including 4xx and 5xx, is
			// reported as OK, so callers must inspect getResponseCode themselves.
			switch( responseCode ) {
			case HttpURLConnection.HTTP_PROXY_AUTH:
				response.setStatus( new Status( IStatus.ERROR,
						"com.privavik.sdc.runtime", responseCode,
						"Proxy authorization required", null ) ); //$NON-NLS-1$
				break;

			default:
				response.setStatus( Status.OK_STATUS );
			}
		} catch( SocketTimeoutException e ) {
			if( monitor.isCanceled() ) {
				response.setStatus( Status.CANCEL_STATUS );
			} else {
				// A timeout is reported with 408 as the status code, unless the user cancelled
				// meanwhile.
				response.setStatus( new Status( IStatus.ERROR, "com.privavik.sdc.runtime", HttpURLConnection.HTTP_CLIENT_TIMEOUT,
						"Timed out while checking connectivity to " + uri, e ) ); //$NON-NLS-1$
			}
		} catch( Throwable t ) {
			if( monitor.isCanceled() ) {
				response.setStatus( Status.CANCEL_STATUS );
			} else {
				// Any other failure is reported with CONNECT_ERROR (-5) as the status code.
				response.setStatus( new Status( IStatus.ERROR, "com.privavik.sdc.runtime",
						CONNECT_ERROR, "Could not connect to " + uri, t ) ); //$NON-NLS-1$
			}
		}
		return response;
	}

	private String getUserAgentValue(){
		// Fills the pattern with a fixed product version, the IDE's OS name and the default
		// locale, for example en_US.
		return MessageFormat.format("Privavik/{0} ({1}; {2}) SDC/{3}", "5.0.0",
				SystemInfo.OS_NAME, Locale.getDefault().toString(), "v201412160928" );
	}
	
	private void sendInputStream(HttpURLConnection connection, InputStream in, int contentLength)
			throws IOException {
		try {
			// A positive length switches to fixed-length streaming so the body is not buffered in
			// memory; otherwise no length header is set.
			if( contentLength > 0 ) {
				connection.setRequestProperty( "Content-Length", String
						.valueOf( contentLength ) );
				connection.setFixedLengthStreamingMode( contentLength );

			}
			connection.connect();

			byte buffer[] = new byte[1024];
			OutputStream rout = connection.getOutputStream();
			int read;
			while( ( read = in.read( buffer ) ) >= 0 ) {
				rout.write( buffer, 0, read );
			}
			rout.flush();
		} finally {
			// The request's stream is closed here even when sending fails.
			in.close();
		}
	}

	private void sendBytes( HttpURLConnection connection, byte[] data )
			throws IOException {
		int contentLength = data.length;
		connection.setRequestProperty( "Content-Length", String
				.valueOf( contentLength ) );
		connection.setFixedLengthStreamingMode( contentLength );
		connection.connect();

		OutputStream rout = connection.getOutputStream();
		rout.write( data );
		rout.flush();
	}
}
