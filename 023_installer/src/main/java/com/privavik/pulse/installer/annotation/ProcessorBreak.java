package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotates a processor class with the module identifiers it breaks on.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ProcessorBreak {
	
	/**
	 * Empty by default, so leaving out the value lists no module identifiers.
	 */
	String[] value() default {};
}
