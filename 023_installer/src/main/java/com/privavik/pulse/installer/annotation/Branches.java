package com.privavik.pulse.installer.annotation;

import com.privavik.pulse.installer.branch.IBranch;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the branches of the module.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Branches {

	/**
	 * @return the branches required for this module
	 */
	Class<? extends IBranch>[] required() default {};
	
	/**
	 * @return the branches optional for this module
	 */
	Class<? extends IBranch>[] optional() default {};
}
