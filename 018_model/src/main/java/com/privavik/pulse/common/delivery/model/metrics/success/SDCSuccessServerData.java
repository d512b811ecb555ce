/*
 * Holds server details as seven XML attributes: five as text and two numbers that read 0 when
 * unset because they are primitives.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Server details written as XML attributes; numbers default to 0 when unset.
 */
public class SDCSuccessServerData {

	private String deploymentGuid;
	private String osname;
	private String osver;
	/**
	 * uptime is a long and port is an int, so neither can be absent. A value that was never set is
	 * written as 0.
	 */
	private long uptime;
	/**
	 * load is held as text, so its format is whatever the caller set.
	 */
	private String load;
	private String host;
	private int port;

	/**
	 * The field deploymentGuid is written under the attribute name "deployment", not under its own
	 * name.
	 */
	@XmlAttribute(name = "deployment")
	public String getDeploymentGuid() {
		return deploymentGuid;
	}
	public void setDeploymentGuid(String deploymentGuid) {
		this.deploymentGuid = deploymentGuid;
	}

	@XmlAttribute(name = "osname")
	public String getOsname() {
		return osname;
	}
	public void setOsname(String osname) {
		this.osname = osname;
	}

	@XmlAttribute(name = "osver")
	public String getOsver() {
		return osver;
	}
	public void setOsver(String osver) {
		this.osver = osver;
	}

	@XmlAttribute(name = "uptime")
	public long getUptime() {
		return uptime;
	}
	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	@XmlAttribute(name = "load")
	public String getLoad() {
		return load;
	}
	public void setLoad(String load) {
		this.load = load;
	}

	@XmlAttribute(name = "host")
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}

	@XmlAttribute(name = "port")
	public int getPort() {
		return port;
	}
	/**
	 * Any int is stored as the port; nothing here checks its range.
	 */
	public void setPort(int port) {
		this.port = port;
	}
}
