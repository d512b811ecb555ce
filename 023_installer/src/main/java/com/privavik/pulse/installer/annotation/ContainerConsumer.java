package com.privavik.pulse.installer.annotation;

import com.privavik.pulse.installer.container.IContainer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares the type of container consumed.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ContainerConsumer {

	/**
	 * @return the type of the container consumed
	 */
	Class<? extends IContainer> value();
}
