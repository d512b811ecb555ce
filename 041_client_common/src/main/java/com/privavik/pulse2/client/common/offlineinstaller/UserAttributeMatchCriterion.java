package com.privavik.pulse2.client.common.offlineinstaller;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Matches a request whose user element (a child of the request element) has the attribute with
 * the value.
 */
public class UserAttributeMatchCriterion implements IMaynstallRequestMatchCriterion {

	private String name;
	private String value;

	public UserAttributeMatchCriterion() {
	}

	public UserAttributeMatchCriterion(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public boolean isMatch(Element requestData) {
		Element user = MaynstallElements.findFirstChild(requestData, "user");
		return user != null && user.hasAttribute(name) && user.getAttribute(name).equals(value);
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
