package com.privavik.pulse.installer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the consumed key sets of a configuration consumer.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationConsumer {

	/**
	 * @return the key sets consumed by this consumer
	 */
	Class<? extends ConsumedKeySet>[] value() default {};
	
}
