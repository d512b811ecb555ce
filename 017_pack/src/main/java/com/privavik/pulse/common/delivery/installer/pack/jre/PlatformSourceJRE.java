package com.privavik.pulse.common.delivery.installer.pack.jre;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One JRE archive: its path, relative to the platforms' base directory, and the osgi.os and
 * osgi.arch it is for.
 */
public class PlatformSourceJRE {
	private String os;
	private String arch;
	private String path;

	@XmlAttribute(name="os")
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}

	@XmlAttribute(name="arch")
	public String getArch() {
		return arch;
	}
	public void setArch(String arch) {
		this.arch = arch;
	}

	@XmlAttribute(name="path")
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
