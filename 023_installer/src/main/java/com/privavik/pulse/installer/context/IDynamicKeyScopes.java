package com.privavik.pulse.installer.context;

/**
 * Typed contexts which implement this interface will have the scopes reset on
 * them before they are initialized
 * 
 * 
 */
public interface IDynamicKeyScopes {
	
	/**
	 * Receives the key scopes reset on the context before its init runs.
	 */
	void setKeyScopes(String[] keyScopes);

}
