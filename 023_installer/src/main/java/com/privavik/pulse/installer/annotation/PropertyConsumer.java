package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the properties consumed.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyConsumer {

	/**
	 * @return the properties consumed. 
	 */
	String[] value() default {};
}
