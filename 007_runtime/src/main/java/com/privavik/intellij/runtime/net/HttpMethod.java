package com.privavik.intellij.runtime.net;

/**
 * Enumerates the HTTP verbs which are used by the delivery transports.
 * 
 */
public enum HttpMethod {

	GET, HEAD, POST;

	/**
	 * Returns the HTTP compatible name for the verb.
	 * 
	 * @return the verb name
	 */
	public String toHTTPString() {
		// The constant names are sent as the HTTP verb, so renaming a constant changes the request
		// method.
		return name();
	}

}
