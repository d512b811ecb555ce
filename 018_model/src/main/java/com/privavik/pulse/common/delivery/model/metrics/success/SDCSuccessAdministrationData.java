/*
 * Carries four integer counters that JAXB writes as attributes of its enclosing element; each
 * starts at zero and nothing checks their values.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;

public class SDCSuccessAdministrationData {

	private int commits;
	private int promotes;
	private int sync;
	private int fullAdmins;
	@XmlAttribute(name = "commits")
	public int getCommits() {
		return commits;
	}
	public void setCommits(int commits) {
		this.commits = commits;
	}
	@XmlAttribute(name = "promotes")	
	public int getPromotes() {
		return promotes;
	}
	public void setPromotes(int promotes) {
		this.promotes = promotes;
	}
	/**
	 * The attribute is named syncs rather than the property name sync, so renaming the accessors
	 * leaves the XML unchanged.
	 */
	@XmlAttribute(name = "syncs")	
	public int getSync() {
		return sync;
	}
	public void setSync(int sync) {
		this.sync = sync;
	}
	@XmlAttribute(name = "fulladmins")	
	public int getFullAdmins() {
		return fullAdmins;
	}
	public void setFullAdmins(int fullAdmins) {
		this.fullAdmins = fullAdmins;
	}
}
