/*
 * Compares one attribute of a request element against a fixed value.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import org.w3c.dom.Element;

/**
 * Matches a request whose request element has the attribute with the value.
 */
public class RootLevelAttributeMatchCriterion implements IMaynstallRequestMatchCriterion {

	private String name;
	private String value;

	public RootLevelAttributeMatchCriterion() {
	}

	public RootLevelAttributeMatchCriterion(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public boolean isMatch(Element requestData) {
		// hasAttribute is checked first because DOM getAttribute returns an empty string for an
		// absent attribute, which would otherwise match an empty value; a null value never
		// matches.
		return requestData.hasAttribute(name) && requestData.getAttribute(name).equals(value);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
