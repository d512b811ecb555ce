/*
 * JAXB-mapped holder for one node ID and a list of node IDs to filter.
 */
package com.privavik.pulse.common.delivery.model.config;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class AdminConsoleSettings {
	private String nodeId;
	private List<String> nodesToFilter;

	@XmlElement(name = "node-id")
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Each list entry becomes a node-id element inside one nodes-to-filter wrapper, and a null
	 * list writes no wrapper at all.
	 */
	@XmlElementWrapper(name = "nodes-to-filter")
	@XmlElement(name = "node-id")
	public List<String> getNodesToFilter() {
		return nodesToFilter;
	}

	public void setNodesToFilter(List<String> nodesToFilter) {
		this.nodesToFilter = nodesToFilter;
	}
}
