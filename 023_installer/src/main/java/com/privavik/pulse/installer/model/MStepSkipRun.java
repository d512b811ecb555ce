package com.privavik.pulse.installer.model;

/**
 * A run of the inherited step to leave out, by id.
 */
public class MStepSkipRun {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
