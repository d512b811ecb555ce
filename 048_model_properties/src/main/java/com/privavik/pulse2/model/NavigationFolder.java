/*
 * Represents one node of a navigation tree as a mutable bean, linked upward through parentFolder
 * and downward through the children set. The two links are set independently, so a caller building
 * the tree must set the parent on the child and also add the child to the parent's set; neither
 * setter does the other.
 */
package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A folder of a realm's navigation tree.
 */
public class NavigationFolder {

	/**
	 * Numeric id, separate from the string folderId; 0 until set.
	 */
	private int id;
	private String folderId;
	private NavigationFolderType type;
	private String name;
	/**
	 * Only stored; the children set keeps insertion order and is not sorted by this index.
	 */
	private int orderIndex;
	private boolean doNotExpandFolder;
	private String description;
	private String url;
	/**
	 * storeRoot and softwareRoot are independent flags, both false until set.
	 */
	private boolean storeRoot;
	private boolean softwareRoot;
	/**
	 * Kept alongside the type enum with no check tying the two together.
	 */
	private String customTypeId;
	private RealmIcon icon;
	private Visibility visibility;
	/**
	 * Link to the catalog; null until set.
	 */
	private RealmCatalog catalog;
	private NavigationFolder parentFolder;
	/**
	 * Starts empty and is returned live; setChildren replaces the set by reference.
	 */
	private Set<NavigationFolder> children = new LinkedHashSet<NavigationFolder>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public NavigationFolderType getType() {
		return type;
	}

	public void setType(NavigationFolderType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public boolean isDoNotExpandFolder() {
		return doNotExpandFolder;
	}

	public void setDoNotExpandFolder(boolean doNotExpandFolder) {
		this.doNotExpandFolder = doNotExpandFolder;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isStoreRoot() {
		return storeRoot;
	}

	public void setStoreRoot(boolean storeRoot) {
		this.storeRoot = storeRoot;
	}

	public boolean isSoftwareRoot() {
		return softwareRoot;
	}

	public void setSoftwareRoot(boolean softwareRoot) {
		this.softwareRoot = softwareRoot;
	}

	public String getCustomTypeId() {
		return customTypeId;
	}

	public void setCustomTypeId(String customTypeId) {
		this.customTypeId = customTypeId;
	}

	public RealmIcon getIcon() {
		return icon;
	}

	public void setIcon(RealmIcon icon) {
		this.icon = icon;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	public RealmCatalog getCatalog() {
		return catalog;
	}

	public void setCatalog(RealmCatalog catalog) {
		this.catalog = catalog;
	}

	public NavigationFolder getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(NavigationFolder parentFolder) {
		this.parentFolder = parentFolder;
	}

	public Set<NavigationFolder> getChildren() {
		return children;
	}

	public void setChildren(Set<NavigationFolder> children) {
		this.children = children;
	}
}
