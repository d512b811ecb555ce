/*
 * JAXB-bound set of web mappings, plus an optional bind-localhost flag and an update time.
 * Mappings compare by type alone, so a naturally ordered SortedSet keeps at most one mapping per
 * type, and getWebMappingFor looks that mapping up.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.common.delivery.model.FlagValue;

import java.util.Iterator;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class ServerRuntimeWebMappings {

	/**
	 * -1 means the time was never set.
	 */
	private long updatedAt = -1;
	private SortedSet<ServerRuntimeWebMapping> webMappings;
	private FlagValue bindLocalhost;

	@XmlAttribute(name = "updated-at")
	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	@XmlElement(name = "bind-localhost")
	public FlagValue getBindLocalhost() {
		return bindLocalhost;
	}

	public void setBindLocalhost(FlagValue bindLocalhost) {
		this.bindLocalhost = bindLocalhost;
	}

	public boolean hasBindLocalHost() {
		if (bindLocalhost != null) {
			return true;
		}
		return false;
	}

	@XmlElement(name = "mapping")
	public SortedSet<ServerRuntimeWebMapping> getWebMappings() {
		return webMappings;
	}

	public void setWebMappings(SortedSet<ServerRuntimeWebMapping> webMappings) {
		this.webMappings = webMappings;
	}

	/**
	 * Returns the first mapping of the given type, or null when the set is null or holds none; a
	 * stored mapping with a null type throws NullPointerException here.
	 */
	public ServerRuntimeWebMapping getWebMappingFor(WSType type) {
		if (webMappings == null) {
			return null;
		}
		Iterator<ServerRuntimeWebMapping> iterator = webMappings.iterator();
		while (iterator.hasNext()) {
			ServerRuntimeWebMapping mapping = iterator.next();
			if (mapping.getType().equals(type)) {
				return mapping;
			}
		}
		return null;
	}

}
