package com.privavik.pulse.installer.annotation;

/**
 * Key which carries its value directly as a string.
 */
public interface IValuedKey {

	/**
	 * @return the value of the valued key
	 */
	String getValue();
}
