package com.privavik.pulse.common.delivery.installer.pack.jetbrains;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One <source> of a component's platforms: the archive path, relative to the base directory, and
 * the os and arch it is for.
 */
public class PlatformSourceJetbrains {
	private String os;
	private String arch;
	private String path;

	/**
	 * Default constructor
	 */
	public PlatformSourceJetbrains() {
		super();
	}

	@XmlAttribute(name = "os")
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	@XmlAttribute(name = "arch")
	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
