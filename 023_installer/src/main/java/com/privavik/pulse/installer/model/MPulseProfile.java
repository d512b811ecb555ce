/*
 * A mutable bean of four strings where only the id counts for identity.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * A profile offered for an Eclipse version, with its title, image and description. Equality and
 * hash use the id only.
 */
public class MPulseProfile implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String id;
	private String title;
	private String image;
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof MPulseProfile))
			return false;
		// Title, image and description are ignored, so two profiles with one id are equal even
		// when their text differs.
		return CompareUtil.nullSafeCompare(id, ((MPulseProfile) obj).id) == 0;
	}

	@Override
	public int hashCode() {
		if (id == null) return 0;
		// A null id hashes to 0, any other to 7 times the id's hash, in step with equals.
		return 7 * id.hashCode();
	}
}
