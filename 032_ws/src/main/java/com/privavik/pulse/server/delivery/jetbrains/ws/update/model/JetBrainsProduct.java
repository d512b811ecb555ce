/*
 * Plain JAXB bean: a name attribute, one <code> element per product code and one <channel> element
 * per channel. Each value is read and written through the getters, with no logic of its own.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update.model;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A <product name="..."> of the IDE's update feed: its product codes (<code>) and channels.
 */
public class JetBrainsProduct {

	private String name;
	/**
	 * The <code> elements are written in the iteration order of whatever Set the caller supplies.
	 */
	private Set<String> codes;
	private Set<JetBrainsUpdateChannel> channels;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "code")
	public Set<String> getCodes() {
		return codes;
	}

	public void setCodes(Set<String> codes) {
		this.codes = codes;
	}

	@XmlElement(name = "channel")
	public Set<JetBrainsUpdateChannel> getChannels() {
		return channels;
	}

	public void setChannels(Set<JetBrainsUpdateChannel> channels) {
		this.channels = channels;
	}
}
