package com.privavik.pulse2.model;

/**
 * A property of software, with the extension it comes from.
 */
public class ExtendedProperty {

	private String key;
	private String value;
	private String source;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
