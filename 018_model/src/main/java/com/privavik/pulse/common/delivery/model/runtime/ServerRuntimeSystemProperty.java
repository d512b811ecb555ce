package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One system property passed to the admin console's VM: its name and value.
 */
public class ServerRuntimeSystemProperty {

	private String name;
	private String value;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
