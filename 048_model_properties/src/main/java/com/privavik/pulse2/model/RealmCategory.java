/*
 * Describes one category of a realm catalog: its id, title and description, the catalog it belongs
 * to, a set of extension source strings and its child categories. The child categories let
 * categories nest inside one another.
 */
package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A category of a realm catalog that software and blueprints are listed in.
 */
public class RealmCategory {

	private int id;
	private String title;
	private String description;
	private RealmCatalog catalog;
	/**
	 * Both sets start empty and keep insertion order. The getters return these sets themselves, so
	 * callers change them in place, while the setters replace them.
	 */
	private Set<String> extensionSources = new LinkedHashSet<String>();
	/**
	 * Holds categories of this same class, so categories can nest to any depth.
	 */
	private Set<RealmCategory> childCategories = new LinkedHashSet<RealmCategory>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public RealmCatalog getCatalog() {
		return catalog;
	}

	public void setCatalog(RealmCatalog catalog) {
		this.catalog = catalog;
	}

	public Set<String> getExtensionSources() {
		return extensionSources;
	}

	public void setExtensionSources(Set<String> extensionSources) {
		this.extensionSources = extensionSources;
	}

	public Set<RealmCategory> getChildCategories() {
		return childCategories;
	}

	public void setChildCategories(Set<RealmCategory> childCategories) {
		this.childCategories = childCategories;
	}
}
