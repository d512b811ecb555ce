/*
 * Checked exception with no fields or constructors beyond the implicit no-argument one.
 */
package com.privavik.pulse2.tools.bundlercp;

public class MissingProductIDException extends Exception {
	private static final long serialVersionUID = 7443247787032102128L;
}
