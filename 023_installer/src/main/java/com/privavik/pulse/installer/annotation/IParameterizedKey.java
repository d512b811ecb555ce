package com.privavik.pulse.installer.annotation;

/**
 * Key whose value is looked up by a parameter name.
 */
public interface IParameterizedKey {

	/**
	 * @return the name of the parameter
	 */
	String getKey();
}
