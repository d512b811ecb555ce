/*
 * Carries one string key/value pair as XML attributes, either copied from a map entry or filled by
 * the setters.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One key/value entry of a commit's metadata.
 */
public class CommitProperty {

	private String key;
	private String value;

	public CommitProperty() {
	}

	/**
	 * Reads the key and value once from the entry, so a null entry throws NullPointerException.
	 */
	public CommitProperty(Map.Entry<String, String> entry) {
		this.key = entry.getKey();
		this.value = entry.getValue();
	}

	@XmlAttribute(name = "key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
