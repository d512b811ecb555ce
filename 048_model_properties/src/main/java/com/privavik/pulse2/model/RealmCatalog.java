/*
 * Holds a realm catalog's id, name, listing type, parent navigation folder, owning realm and its
 * categories. It is a plain bean: each field has a getter and a setter, and there is no other
 * logic.
 */
package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A catalog of a realm, shown in the navigation tree below its parent folder.
 */
public class RealmCatalog {

	private int id;
	private String name;
	private RealmCatalogType type;
	private NavigationFolder parent;
	private Realm realm;
	/**
	 * Starts empty and keeps insertion order. getCategories hands out this same set, so adding to
	 * it changes the catalog, while setCategories puts the caller's set in its place as is.
	 */
	private Set<RealmCategory> categories = new LinkedHashSet<RealmCategory>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RealmCatalogType getType() {
		return type;
	}

	public void setType(RealmCatalogType type) {
		this.type = type;
	}

	public NavigationFolder getParent() {
		return parent;
	}

	public void setParent(NavigationFolder parent) {
		this.parent = parent;
	}

	public Realm getRealm() {
		return realm;
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	public Set<RealmCategory> getCategories() {
		return categories;
	}

	public void setCategories(Set<RealmCategory> categories) {
		this.categories = categories;
	}
}
