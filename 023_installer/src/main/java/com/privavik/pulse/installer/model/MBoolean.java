/*
 * Couples a Boolean with the inherited key and scopes and reports BooleanKey as its annotation
 * class.
 */
package com.privavik.pulse.installer.model;

import com.privavik.pulse.installer.annotation.BooleanKey;

/**
 * A configured boolean.
 */
public class MBoolean
	extends AbstractKeyedValue {

	private static final long serialVersionUID = -8685995083389466117L;

	/**
	 * Boxed, so it may be null as well as true or false.
	 */
	private Boolean value;

	public Boolean getValue() {
		return value;
	}

	public void setValue(Boolean value) {
		this.value = value;
	}

	@Override
	public Class<?> getAnnotationClass() {
		return BooleanKey.class;
	}

}
