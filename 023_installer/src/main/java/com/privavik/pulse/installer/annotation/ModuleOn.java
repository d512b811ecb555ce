package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the module identifiers the module is processed on.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleOn {

	/**
	 * @return the IDs of required modules
	 */
	String[] required() default {};
	
	/**
	 * @return the IDs of optional modules
	 */
	String[] optional() default {};
	
}
