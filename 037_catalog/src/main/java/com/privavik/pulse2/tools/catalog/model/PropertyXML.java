/*
 * Bean holding a key, its value and an extension source; setters store what they get as is, so
 * null or duplicate keys are not rejected here.
 */
package com.privavik.pulse2.tools.catalog.model;

/**
 * A property, with the extension it comes from.
 */
public class PropertyXML {

	private String key;
	private String value;
	private String extensionsource;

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

	public String getExtensionsource() {
		return extensionsource;
	}

	public void setExtensionsource(String extensionsource) {
		this.extensionsource = extensionsource;
	}
}
