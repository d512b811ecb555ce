/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package com.privavik.pulse.server.delivery.ws.common;

public class VCMetaException extends Exception {
	
	private static final long serialVersionUID = -5243557784234873329L;

	public VCMetaException( String msg ) {
		super( msg );
	}
	
	public VCMetaException ( String msg, Throwable e ) {
		super( msg, e );
	}

}
