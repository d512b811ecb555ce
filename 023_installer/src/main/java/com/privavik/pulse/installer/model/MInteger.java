/*
 * Couples an Integer with the inherited key and scopes and reports IntegerKey as its annotation
 * class.
 */
package com.privavik.pulse.installer.model;

import com.privavik.pulse.installer.annotation.IntegerKey;

/**
 * A configured integer.
 */
public class MInteger
	extends AbstractKeyedValue {

	private static final long serialVersionUID = -8685995083389466117L;

	/**
	 * Boxed, so it may be null when no number is set.
	 */
	private Integer value;

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	@Override
	public Class<?> getAnnotationClass() {
		return IntegerKey.class;
	}

}
