/*
 * Holds an image source and remembers the value it replaced: setSrc("a") then setSrc("b") leaves
 * originalSrc "a".
 */
package com.privavik.pulse.installer.model;

public class MImagesEntry {

	private String src;
	private transient String originalSrc;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		originalSrc = this.src;
		this.src = src;
	}

	public String getOriginalSrc() {
		return originalSrc;
	}

}
