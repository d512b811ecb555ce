package com.privavik.pulse2.tools.catalog.model;

/**
 * A folder of a custom type in the navigation tree.
 */
public class CustomFolder extends AbstractParentFolder {

	private String customTypeId;

	public String getCustomTypeId() {
		return customTypeId;
	}

	public void setCustomTypeId(String customTypeId) {
		this.customTypeId = customTypeId;
	}
}
