/*
 * One web service mapping that pairs a WSType with a URI, written as the type and uri attributes.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;

public class ServerRuntimeWebMapping implements Comparable<ServerRuntimeWebMapping> {

	private WSType type;
	private String uri;

	public ServerRuntimeWebMapping() {
	}

	public ServerRuntimeWebMapping(WSType type, String uri) {
		this.type = type;
		this.uri = uri;
	}

	@XmlAttribute(name = "type")
	public WSType getType() {
		return type;
	}

	public void setType(WSType type) {
		this.type = type;
	}

	@XmlAttribute(name = "uri")
	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	/**
	 * Orders by type alone, in WSType declaration order, so two mappings of the same type compare
	 * as equal whatever their URIs; a null type on either side throws NullPointerException.
	 */
	public int compareTo(ServerRuntimeWebMapping o) {
		return getType().compareTo(o.getType());
	}

}
