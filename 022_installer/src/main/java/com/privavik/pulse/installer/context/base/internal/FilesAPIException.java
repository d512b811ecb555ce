package com.privavik.pulse.installer.context.base.internal;

/**
 * Thrown by the symlink provider in case of some low-level problems during the
 * invoking methods of the java.nio.file.* API.
 * 
 */
public class FilesAPIException extends RuntimeException {

	private static final long serialVersionUID = -7718229070494058745L;

	/**
	 * Unchecked, so reflective call failures propagate without throws clauses.
	 */
	public FilesAPIException(String message, Throwable t) {
		super(message, t);
	}

}
