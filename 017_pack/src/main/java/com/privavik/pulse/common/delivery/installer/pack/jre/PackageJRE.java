package com.privavik.pulse.common.delivery.installer.pack.jre;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Packaging data for JRE artifacts.
 */
public class PackageJRE {
	
	/**
	 * Combined with os and arch to form the IU ids, the copied artifact names and the converted
	 * zip names.
	 */
	private String iuIDPrefix;
	private String title;
	private Set<CapabilityJRE> providedCapabilities;
	private PlatformJRE platforms;
	/**
	 * Compared against the exact string "true"; any other value, including null, means a plain
	 * JRE.
	 */
	private String jdk;

	/**
	 * Identifier for the jre iu. 
	 * Platform filter must be added
	 * 
	 * <iuId>.win32.x86
	 * 
	 * @return
	 */
	@XmlAttribute(name="iuIDPrefix")
	public String getIuIDPrefix() {
		return iuIDPrefix;
	}
	public void setIuIDPrefix(String iuIDPrefix) {
		this.iuIDPrefix = iuIDPrefix;
	}
	
	/**
	 * Provided capabilities for the advertised jre(s).
	 * Default capability org.eclipse.equinox.p2.iu will always be added
	 * with the iuId and version
	 * 
	 * @return
	 */
	@XmlElementWrapper(name="provides")
	@XmlElement(name="provide")
	public Set<CapabilityJRE> getProvidedCapabilities() {
		return providedCapabilities;
	}
	public void setProvidedCapabilities(Set<CapabilityJRE> providedCapabilities) {
		this.providedCapabilities = providedCapabilities;
	}
	
	/**
	 * Platform based data.
	 * Used for knowing where to get the jre(s) for the puild p2 repo
	 *  
	 * @return
	 */
	@XmlElement(name="platforms")
	public PlatformJRE getPlatforms() {
		return platforms;
	}
	public void setPlatforms(PlatformJRE platforms) {
		this.platforms = platforms;
	}
	
	/**
	 * The title associated with the component
	 * <javaTitle> 1.<version>.0_<subversion> <os name>
	 * example: Oracle Java 1.6.0_32 Windows
	 * 
	 * @return
	 */
	@XmlAttribute(name="title")
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * JDK file support. 
	 * If "true" the sources are treated as JDK archives and advertised as JDK VMs.
	 * 
	 * @return
	 */
	@XmlAttribute(name="jdk")
	public String getJdk() {
		return jdk;
	}
	public void setJdk(String jdk) {
		this.jdk = jdk;
	}
	
}
