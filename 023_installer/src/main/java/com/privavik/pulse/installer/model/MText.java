package com.privavik.pulse.installer.model;

import com.privavik.pulse.installer.annotation.TextKey;

/**
 * A configured text, which may hold ${name} references to other texts.
 */
public class MText
	extends AbstractKeyedValue {

	private static final long serialVersionUID = -8685995083389466117L;

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Class<?> getAnnotationClass() {
		return TextKey.class;
	}

}
