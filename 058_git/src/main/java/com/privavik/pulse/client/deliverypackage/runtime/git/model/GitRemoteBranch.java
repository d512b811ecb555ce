/*
 * Maps one remote-branch element of a git task file by field.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A branch to fetch: its full reference (refs/heads/...) on a remote.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GitRemoteBranch {

	@XmlAttribute(name = "reference")
	private String reference;

	/**
	 * Stays "origin" when the attribute is absent.
	 */
	@XmlAttribute(name = "remote")
	private String remote = "origin";

	/**
	 * False unless the attribute is given as true.
	 */
	@XmlAttribute(name = "clone-submodules")
	private boolean cloneSubmodules;

	public String getReference() {
		return reference;
	}

	public String getRemote() {
		return remote;
	}

	public boolean isCloneSubmodules() {
		return cloneSubmodules;
	}
}
