package com.privavik.pulse.installer.annotation;

/**
 * This is base class for any keys. 
 *
 */
public abstract class Key {
	
	public Key() {
		// Reads the fourth stack frame, so the class recorded depends on how deep the constructor
		// chain is.
		declaredBy = Thread.currentThread().getStackTrace()[3].getClassName();
	}

	private final String declaredBy;

	/**
	 * @return the name of the class where the key is being declared.
	 */
	public String declaredBy() {
		return declaredBy;
	}
}
