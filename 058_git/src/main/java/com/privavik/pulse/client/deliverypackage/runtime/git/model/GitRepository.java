package com.privavik.pulse.client.deliverypackage.runtime.git.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * A repository of a git task file: its remote URI, the folder name of its clone, the branches to
 * fetch and check out, and the projects to import (named ones, or all but the excluded ones).
 * The local state, the local path of a configured clone and the settings page's errors are
 * worked out at run time.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GitRepository {

	@XmlAttribute(name = "uri")
	private String uri;

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "local-path")
	private String localPath;

	@XmlAttribute(name = "all-remote-branches")
	private boolean allRemoteBranches;

	@XmlElement(name = "credentials")
	private GitRepositoryCredentials credentials;

	@XmlElement(name = "remote-branch")
	private List<GitRemoteBranch> remoteBranches;

	@XmlElement(name = "local-branch")
	private List<GitLocalBranch> localBranches;

	@XmlElement(name = "project")
	private SortedSet<GitProject> projects;

	@XmlElement(name = "import-all-projects")
	private ImportAllProjects importAllProjects;

	@XmlTransient
	private GitRepositoryLocalState localState;

	@XmlTransient
	private Map<String, String> errors = new HashMap<String, String>();

	/**
	 * All the projects of the clone are imported, but those excluded by name.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ImportAllProjects {

		@XmlElement(name = "excluded-project")
		private SortedSet<GitProject> excludedProjects;

		public SortedSet<GitProject> getExcludedProjects() {
			return excludedProjects;
		}
	}

	public String getUri() {
		return uri;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IPath getLocalPath() {
		return localPath == null ? null : new Path(localPath);
	}

	public void setLocalPath(IPath localPath) {
		this.localPath = localPath == null ? null : localPath.toString();
	}

	public GitRepositoryCredentials getCredentials() {
		return credentials;
	}

	public boolean allowCredentials() {
		return credentials != null && credentials.getMode() != GitRepositoryCredentialsMode.NONE;
	}

	/**
	 * The user's name and password for the remote, or null when the repository takes none or no
	 * user name is given yet.
	 */
	public CredentialsProvider getCredentialsProvider() {
		if (!allowCredentials() || credentials.getUsername() == null || credentials.getUsername().length() == 0) {
			return null;
		}
		String password = credentials.getPassword() == null ? "" : credentials.getPassword();
		return new UsernamePasswordCredentialsProvider(credentials.getUsername(), password);
	}

	/**
	 * The URI with the user's name in it (scheme://user@host/...) when the repository takes
	 * credentials and a user name is given; the clone's remote keeps it, and comparing a remote
	 * with the URI drops it again.
	 */
	public String getFullURL() {
		int schemeEnd = uri.indexOf("://");
		if (getCredentialsProvider() == null || schemeEnd == -1 || uri.indexOf('@') != -1) {
			return uri;
		}
		return uri.substring(0, schemeEnd + 3) + credentials.getUsername() + "@" + uri.substring(schemeEnd + 3);
	}

	public GitRepositoryLocalState getLocalState() {
		return localState;
	}

	public void setLocalState(GitRepositoryLocalState localState) {
		this.localState = localState;
	}

	public boolean hasAllRemoteBranches() {
		return allRemoteBranches;
	}

	public List<GitRemoteBranch> getRemoteBranches() {
		return remoteBranches;
	}

	public List<GitLocalBranch> getLocalBranches() {
		return localBranches;
	}

	public SortedSet<GitProject> getProjects() {
		return projects;
	}

	public boolean hasImportAllProjects() {
		return importAllProjects != null;
	}

	public ImportAllProjects getImportAllProjects() {
		return importAllProjects;
	}

	/**
	 * The settings page's messages for this repository, by key.
	 */
	public Map<String, String> getErrors() {
		return errors;
	}
}
