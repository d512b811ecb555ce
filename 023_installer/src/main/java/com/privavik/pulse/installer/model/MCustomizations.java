/*
 * Wraps the sorted set of categories a customization includes, stored and returned as given and
 * null until set; XML_ELEMENT_NAME holds the matching element name.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

public class MCustomizations 
	implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;
	
	public static final String XML_ELEMENT_NAME = "customizations";
	
	private SortedSet<MIncludeCategory> includeCategories;
	
	public SortedSet<MIncludeCategory> getIncludeCategories() {
		return includeCategories;
	}

	public void setIncludeCategories(SortedSet<MIncludeCategory> includeCategories) {
		this.includeCategories = includeCategories;
	}
}
