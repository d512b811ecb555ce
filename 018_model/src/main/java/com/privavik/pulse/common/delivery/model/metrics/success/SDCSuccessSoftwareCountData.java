/*
 * Holds one named software's install and usage counts as text attributes. The counts arrive
 * already formatted, and no arithmetic is done on them here.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Install and usage counts (text) of one licensed software.
 */
public class SDCSuccessSoftwareCountData {

	private String name;
	private String installs;
	private String usage;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "installs")
	public String getInstalls() {
		return installs;
	}
	public void setInstalls(String installs) {
		this.installs = installs;
	}

	@XmlAttribute(name = "usage")
	public String getUsage() {
		return usage;
	}
	public void setUsage(String usage) {
		this.usage = usage;
	}
}
