package com.privavik.pulse.client.deliverypackage.runtime.git.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A git task file (*.git): the repositories to clone and the projects to import from each.
 */
@XmlRootElement(name = "git-model")
public class GitModel {

	private List<GitRepository> repositories = new ArrayList<GitRepository>();

	@XmlElement(name = "repository")
	public List<GitRepository> getRepositories() {
		return repositories;
	}

	public void setRepositories(List<GitRepository> repositories) {
		this.repositories = repositories;
	}
}
