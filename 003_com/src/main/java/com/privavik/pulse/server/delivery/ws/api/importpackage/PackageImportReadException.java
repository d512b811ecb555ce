package com.privavik.pulse.server.delivery.ws.api.importpackage;

/**
 * Checked exception for a failure while reading or importing a package file. The original error is
 * kept as the cause.
 */
public class PackageImportReadException extends Exception {

	private static final long serialVersionUID = -3691297799752708406L;

	/**
	 * Constructs an <code>PackageImportReadException</code> with the
	 * specified detail and cause.
	 * 
	 * @param s
	 *            the detail message.
	 * @param t
	 *            the cause (which is saved for later retrieval by the
	 *            {@link Throwable#getCause()} method). (A <tt>null</tt> value
	 *            is permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public PackageImportReadException(String s, Throwable t) {
		super(s, t);
	}

}
