package com.privavik.intellij.runtime.net;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class TransportResponse {

	/**
	 * Starts as OK, so a response whose status is never set reports success.
	 */
	private IStatus status = Status.OK_STATUS;
	private final TransportRequest request;

	/**
	 * Create a transport response
	 * 
	 * @param request
	 *            the outgoing request to which this is the response to
	 */
	public TransportResponse( TransportRequest request ) {
		this.request = request;
	}

	/**
	 * Get the request this is a response to
	 * 
	 * @return the request for this response
	 */
	public TransportRequest getRequest() {
		return request;
	}

	/**
	 * Returns whether this response has been canceled
	 * 
	 * @return true if the status is a cancel status, false otherwise
	 */
	public boolean isCanceled() {
		// True for Status.CANCEL_STATUS or any status whose severity includes CANCEL.
		return status.matches( IStatus.CANCEL );
	}

	/**
	 * Get the overall success status of the transport invocation
	 * 
	 * @return an instance of IStatus
	 */
	public IStatus getStatus() {
		return status;
	}

	/**
	 * Set the status indicator to a new status
	 * 
	 * @param status
	 *            the new status
	 */
	public void setStatus( IStatus status ) {
		this.status = status;
	}

	/**
	 * Subclasses read these from the underlying transport. close releases it.
	 */
	public abstract int getResponseCode() throws IOException;

	public abstract InputStream getInputStream() throws IOException;

	public abstract void close() throws IOException;

	public abstract String getHeader( String header );
}
