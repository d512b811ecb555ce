/*
 * Keeps two insertion-ordered sets of string ids, one for blueprints and one for software, that a
 * navigation folder shows. The getters return the live sets, and the setters replace them.
 */
package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The blueprints and software (ids) a navigation folder shows.
 */
public class Visibility {

	private Set<String> blueprintIds = new LinkedHashSet<String>();
	private Set<String> softwareIds = new LinkedHashSet<String>();

	public Set<String> getBlueprintIds() {
		return blueprintIds;
	}

	public void setBlueprintIds(Set<String> blueprintIds) {
		this.blueprintIds = blueprintIds;
	}

	public Set<String> getSoftwareIds() {
		return softwareIds;
	}

	public void setSoftwareIds(Set<String> softwareIds) {
		this.softwareIds = softwareIds;
	}
}
