package com.privavik.pulse.installer.annotation;

import com.privavik.pulse.installer.context.ITypedContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares that the module optionally consumes some specific context of the certain types
 * declared.
 *
 * See ITypedContext 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ContextOptionalConsumer {

	/**
	 * @return the list of context types optionally consumed
	 */
	Class<? extends ITypedContext>[] value() default {};
	
}
