package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the id of a branch.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface BranchID {

	/**
	 * @return the id of the declared branch
	 */
	String value();
}
