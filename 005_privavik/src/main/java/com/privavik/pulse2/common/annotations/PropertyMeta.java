package com.privavik.pulse2.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * What a property name constant is: a property the installer reads (installer), the start of a
 * family of names (prefix), a name localized variants of which exist (localizable).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyMeta {

	boolean installer() default false;

	boolean prefix() default false;

	boolean localizable() default false;
}
