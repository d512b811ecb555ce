package com.privavik.pulse.installer.context;

/**
 * Implemented by contexts whose providers contain a push scopes key functionality.
 * (i.e., used to loop)
 *
 */
public interface IScopeKeysOverrideable {

	/**
	 * Replaces the pushed key scopes, for example on each loop iteration.
	 */
	public void setKeyScopes(String[] scopes);
}
