package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotate the processors class to say on which modules it will be processed
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ProcessorOn {

	/**
	 * @return Identifiers of required modules
	 */
	String[] required() default {};

	/**
	 * @return Identifiers of optional modules
	 */
	String[] optional() default {};
}
