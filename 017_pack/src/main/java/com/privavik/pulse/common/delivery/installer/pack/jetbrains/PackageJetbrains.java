/*
 * Roots a JAXB-mapped package description: a set of platforms under platforms elements, a
 * popular-pack definition under popularPackDefinition, and a base directory from the base
 * attribute. Each field stays null until its setter runs.
 */
package com.privavik.pulse.common.delivery.installer.pack.jetbrains;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class PackageJetbrains {
	private Set<PlatformJetbrains> platforms;
	private JetbrainsPopularPackDefinition popularPack;
	private String baseDirectory;

	/**
	 * Default constructor
	 */
	public PackageJetbrains() {
		super();
	}

	@XmlElement(name = "platforms")
	public Set<PlatformJetbrains> getPlatforms() {
		// Returns the stored set itself, so changes to it change this package.
		return platforms;
	}

	public void setPlatforms(Set<PlatformJetbrains> platforms) {
		this.platforms = platforms;
	}

	@XmlElement(name = "popularPackDefinition")
	public JetbrainsPopularPackDefinition getPopularPack() {
		return popularPack;
	}

	public void setPopularPack(JetbrainsPopularPackDefinition popularPack) {
		this.popularPack = popularPack;
	}

	@XmlAttribute(name = "base")
	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

}
