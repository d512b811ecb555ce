/*
 * JAXB-bound holder for two plugin lists of a delivery runtime, each kept as one string and
 * written as the elements plugins-to-exclude and plugins-to-loosen.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlElement;

public class ServerRuntimeDeliveryRuntimePlugins {
	private String pluginsToExclude;
	private String pluginsToLoosen;

	/**
	 * JAXB needs this no-argument constructor to create the object before it calls the setters.
	 */
	public ServerRuntimeDeliveryRuntimePlugins() {
	}

	public ServerRuntimeDeliveryRuntimePlugins(String pluginsToExclude,
			String pluginsToLoosen) {
		this.pluginsToExclude = pluginsToExclude;
		this.pluginsToLoosen = pluginsToLoosen;
	}

	@XmlElement(name = "plugins-to-exclude")
	public String getPluginsToExclude() {
		return pluginsToExclude;
	}

	public void setPluginsToExclude(String pluginsToExclude) {
		this.pluginsToExclude = pluginsToExclude;
	}

	@XmlElement(name = "plugins-to-loosen")
	public String getPluginsToLoosen() {
		return pluginsToLoosen;
	}

	public void setPluginsToLoosen(String pluginsToLoosen) {
		this.pluginsToLoosen = pluginsToLoosen;
	}

}
