/*
 * Carries a repository's credentials as the XML attributes mode, username and password, bound by
 * JAXB straight to the fields; code can set only the user name and password.
 */
package com.privavik.pulse.client.deliverypackage.runtime.git.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class GitRepositoryCredentials {

	/**
	 * Without a mode attribute, unmarshalling leaves the NONE default in place.
	 */
	@XmlAttribute(name = "mode")
	private GitRepositoryCredentialsMode mode = GitRepositoryCredentialsMode.NONE;

	@XmlAttribute(name = "username")
	private String username;

	@XmlAttribute(name = "password")
	private String password;

	public GitRepositoryCredentialsMode getMode() {
		return mode;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
