package com.privavik.pulse.installer.model;

/**
 * A processor of the inherited run to leave out, by id.
 */
public class MRunSkipProcessor {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
