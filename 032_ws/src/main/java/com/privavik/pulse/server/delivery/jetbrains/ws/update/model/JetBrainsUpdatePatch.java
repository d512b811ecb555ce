package com.privavik.pulse.server.delivery.jetbrains.ws.update.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A build's <patch from="..." size="...">: the build it patches and its size in megabytes.
 */
public class JetBrainsUpdatePatch {

	private String from;
	private int size;

	@XmlAttribute(name = "from")
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	@XmlAttribute(name = "size")
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
