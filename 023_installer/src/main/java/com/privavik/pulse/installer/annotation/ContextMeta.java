package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Meta annotation providing additional settings on contexts.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ContextMeta {

	/**
	 * @return true - it is forced to have context created even if no one is
	 *         expecting it
	 */
	boolean alwaysAvailable() default false;

	/**
	 * @return true - the context should be made available as soon as it is
	 *         satisfied
	 */
	boolean availableIfSatisfied() default false;
}
