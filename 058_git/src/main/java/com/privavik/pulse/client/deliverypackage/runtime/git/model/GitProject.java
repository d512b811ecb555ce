package com.privavik.pulse.client.deliverypackage.runtime.git.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A project of a repository, by the name of its folder; projects sort by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GitProject implements Comparable<GitProject> {

	@XmlAttribute(name = "name")
	private String name;

	public String getName() {
		return name;
	}

	public int compareTo(GitProject other) {
		return name.compareTo(other.name);
	}
}
