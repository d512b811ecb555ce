/*
 * Checked exception for model parsing failures, offering the usual constructors with a message, a
 * cause, both or neither.
 */
package com.privavik.pulse.installer.model.parser;

public class ModelParserException extends Exception {

	private static final long serialVersionUID = -2224711589978404980L;

	public ModelParserException() {
		super();
	}

	public ModelParserException(String message) {
		super(message);
	}

	public ModelParserException(Throwable cause) {
		super(cause);
	}

	public ModelParserException(String message, Throwable cause) {
		super(message, cause);
	}

}
