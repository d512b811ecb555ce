package com.privavik.pulse.common.delivery.installer.pack.jetbrains;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class PlatformJetbrains {
	/**
	 * Filled from repeated <source> children with no wrapper element. It stays null when there are
	 * none.
	 */
	private Set<PlatformSourceJetbrains> platformSources;
	/**
	 * Bound to the attribute component.
	 */
	private String componentId;

	/**
	 * Default constructor
	 */
	public PlatformJetbrains() {
		super();
	}

	/**
	 * @return the platform sources
	 */
	@XmlElement(name = "source")
	public Set<PlatformSourceJetbrains> getPlatformSources() {
		return platformSources;
	}

	/**
	 * @param platformSources
	 *            the platform sources to set
	 */
	public void setPlatformSources(Set<PlatformSourceJetbrains> platformSources) {
		this.platformSources = platformSources;
	}

	/**
	 * @return the componentId
	 */
	@XmlAttribute(name = "component")
	public String getComponentId() {
		return componentId;
	}

	/**
	 * @param componentId
	 *            the componentId to set
	 */
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}
	
}
