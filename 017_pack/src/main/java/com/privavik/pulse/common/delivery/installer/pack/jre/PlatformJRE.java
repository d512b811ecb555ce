/*
 * A JAXB-bound holder: base names the directory against which
 * JavaPackager.populateJavaPlatformFiles resolves each source element's path, and the source
 * elements list the archives for each OS/arch.
 */
package com.privavik.pulse.common.delivery.installer.pack.jre;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class PlatformJRE {
	private String baseDirectory;
	private Set<PlatformSourceJRE> platformSources;
	
	@XmlAttribute(name="base")
	public String getBaseDirectory() {
		return baseDirectory;
	}
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
	@XmlElement(name="source")
	public Set<PlatformSourceJRE> getPlatformSources() {
		return platformSources;
	}
	public void setPlatformSources(Set<PlatformSourceJRE> platformSource) {
		this.platformSources = platformSource;
	}
	
}
