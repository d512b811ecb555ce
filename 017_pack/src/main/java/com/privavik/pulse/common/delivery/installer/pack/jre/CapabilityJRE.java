package com.privavik.pulse.common.delivery.installer.pack.jre;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A capability the JRE IUs provide besides their own IU id, at the packaged version.
 */
public class CapabilityJRE {
	private String namespace;
	private String name;

	@XmlAttribute(name="namespace")
	public String getNamespace() {
		return namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@XmlAttribute(name="name")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
