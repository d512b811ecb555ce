package com.privavik.pulse2.tools.catalog.model;

/**
 * Where an entry is described outside (source and id).
 */
public class ExternalInfo {

	private String src;
	private int id;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
