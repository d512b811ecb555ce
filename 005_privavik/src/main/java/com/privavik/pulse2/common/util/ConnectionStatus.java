/*
 * Represents the outcome of a connection attempt as an Eclipse Status. Severity is OK when
 * connected and ERROR otherwise. The Status message combines the technical message and the
 * summary, but getMessage returns only the technical message. It also carries the server URI, a
 * proxy-authorization flag and an HTTP-style response code that defaults to 0.
 */
package com.privavik.pulse2.common.util;

import java.net.URI;

import org.eclipse.core.runtime.Status;

public class ConnectionStatus extends Status {

	/**
	 * A single shared instance; since setResponseCode is public, changing it would affect every
	 * user of this constant.
	 */
	public static final ConnectionStatus OK_CONNECTION_STATUS = new ConnectionStatus(
			true, null, null, null, false, null);

	private boolean isConnected;
	private boolean requiresAuthorization;
	private String message;
	private String summary;
	private URI serverURI;
	private int responseCode;

	public ConnectionStatus(boolean isConnected, URI serverURI, String summary,
			String technicalErrorMsg, boolean requiresAuthorization, Throwable t) {
		this(isConnected, serverURI, summary, technicalErrorMsg,
				requiresAuthorization, t, 0);
	}

	public ConnectionStatus(boolean isConnected, URI serverURI, String summary,
			String technicalErrorMsg, boolean requiresAuthorization,
			Throwable t, int responseCode) {
		// For example, technicalErrorMsg "Timeout" with summary "Server down" gives the Status
		// message "Timeout: Server down". When technicalErrorMsg is null, null is passed even if a
		// summary exists.
		super(isConnected ? Status.OK : Status.ERROR,
				"com.privavik.pulse2.common",
				technicalErrorMsg != null ? technicalErrorMsg
						+ (summary != null ? ": " + summary : "") : null, t);
		this.isConnected = isConnected;
		this.message = technicalErrorMsg;
		this.summary = summary;
		this.serverURI = serverURI;
		this.requiresAuthorization = requiresAuthorization;
		this.responseCode = responseCode;
	}

	public java.net.URI getServerURI() {
		return serverURI;
	}

	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public String getSummary() {
		return summary;
	}

	public boolean requiresProxyAuthorization() {
		return requiresAuthorization;
	}

	/**
	 * Builds a disconnected, ERROR-severity status with requiresProxyAuthorization true, and sets
	 * the response code after construction.
	 */
	static public ConnectionStatus newProxyAuthRequiredStatus(URI _uri,
			int responseCode) {
		ConnectionStatus cs = new ConnectionStatus(false, _uri, null, null,
				true, null);
		cs.setResponseCode(responseCode);
		return cs;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

}
