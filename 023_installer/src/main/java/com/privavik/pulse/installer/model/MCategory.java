/*
 * Describes a category by id, title, description and icon, plus a sorted set of the software
 * entries it lists. Ordering, equality and hashing all rest on the id alone, so sorted and
 * hash-based collections agree on which categories are duplicates; the id must be non-null before
 * any of them is used.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;
import java.util.SortedSet;

public class MCategory implements Comparable<MCategory>, Serializable{
	
	private static final long serialVersionUID = -8685995083389466117L;

	public static final String XML_ELEMENT_NAME = "category";
	public static final String XML_ID_ATTRIBUTE = "id";
	public static final String XML_TITLE_ATTRIBUTE = "title";
	public static final String XML_DESCRIPTION_ATTRIBUTE = "description";
	public static final String XML_ICON_ATTRIBUTE = "icon";

	private String id;
	private String title;
	private String description;
	private String icon;
	private SortedSet<MCategorySoftware> software;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id){
		this.id = id;
	}
	
	public String getTitle(){
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public String getIcon(){
		return icon;
	}
	
	public void setIcon(String icon){
		this.icon = icon;
	}
	
	public SortedSet<MCategorySoftware> getSoftware() {
		return software;
	}

	public void setSoftware(SortedSet<MCategorySoftware> software) {
		this.software = software;
	}

	/**
	 * Compares ids as strings: ids "b" and "a" give a positive result, and two categories with the
	 * same id compare as 0 whatever their titles.
	 */
	public int compareTo(MCategory rhs) {
		if (this == rhs)
			return 0;

		return id.compareTo(rhs.id);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MCategory))
			return false;

		return id.equals(((MCategory) obj).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

}
