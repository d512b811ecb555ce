package com.privavik.pulse.installer.model;

/**
 * A pattern of artifacts to bundle with a native installer.
 */
public class MBundleArtifactsInclude {

	private String pattern;

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
