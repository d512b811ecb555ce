package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Meta-annotation identifying a property by name.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface KeyMeta {

	/**
	 * @return name of the property
	 */
	String name();
	
	/**
	 * @return true - the property is required
	 */
	boolean required() default true;
}
