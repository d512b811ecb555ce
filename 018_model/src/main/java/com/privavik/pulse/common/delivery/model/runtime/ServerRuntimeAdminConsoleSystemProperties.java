/*
 * Wraps the list of ServerRuntimeSystemProperty entries that JAXB reads from repeated property
 * elements. ServerRuntime exposes it under admin-console-vmargs, and the list stays null until
 * loaded or set.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ServerRuntimeAdminConsoleSystemProperties {

	private List<ServerRuntimeSystemProperty> properties;

	/**
	 * @return the properties
	 */
	@XmlElement(name = "property")
	public List<ServerRuntimeSystemProperty> getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(List<ServerRuntimeSystemProperty> properties) {
		this.properties = properties;
	}

}
