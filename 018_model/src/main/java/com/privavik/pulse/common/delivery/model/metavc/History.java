/*
 * Keeps a commit history as an optional sorted set of commits plus a mode string. It supports
 * lookup by exact number and access to the last commit in the set's order.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "history")
public class History {
	/**
	 * Null until set, which both lookups check for before iterating.
	 */
	private SortedSet<Commit> versions;
	private String mode;

	public History() {
	}

	@XmlElement(name = "version")
	public SortedSet<Commit> getVersions() {
		return versions;
	}

	public void setVersions(SortedSet<Commit> versions) {
		this.versions = versions;
	}

	@XmlAttribute(name = "mode")
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Commit getVersion(String versionNumber) {
		if (getVersions() == null)
			return null;
		Commit found = null;
		for (Commit version : getVersions()) {
			// Each stored commit must have a number, since equals is called on it.
			if (version.getVersion().equals(versionNumber)) {
				found = version;
				break;
			}
		}

		return found;
	}

	public Commit getLatestCommit() {
		SortedSet<Commit> versions = getVersions();
		if (versions == null || versions.isEmpty()) {
			// Returns a fresh commit that is not stored in the history and has no number.
			return new Commit();
		}
		return versions.last();
	}

}
