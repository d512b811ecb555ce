/*
 * A mutable bean of the category's id, title, image, pattern, visibility threshold and two int
 * weights, where only the id decides identity through CompareUtil.nullSafeCompare.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

/**
 * A category for showing installable units: units whose id matches the pattern are shown under
 * its title and image. Equality and hash use the id only.
 */
public class MDisplayCategory implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String id;
	private String title;
	private String image;
	private String pattern;
	private String visibilityThreshold;
	/**
	 * Both weights default to 0 when never set.
	 */
	private int patternWeight;
	private int displayWeight;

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

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getVisibilityThreshold() {
		return visibilityThreshold;
	}

	public void setVisibilityThreshold(String visibilityThreshold) {
		this.visibilityThreshold = visibilityThreshold;
	}

	public int getPatternWeight() {
		return patternWeight;
	}

	public void setPatternWeight(int patternWeight) {
		this.patternWeight = patternWeight;
	}

	public int getDisplayWeight() {
		return displayWeight;
	}

	public void setDisplayWeight(int displayWeight) {
		this.displayWeight = displayWeight;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof MDisplayCategory))
			return false;
		// Uses instanceof rather than an exact class check, so a subclass instance with the same
		// id is also equal; title, pattern and weights play no part.
		return CompareUtil.nullSafeCompare(id, ((MDisplayCategory) obj).id) == 0;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, any other to 7 times the id's hash, so equal ids give equal
		// hashes as equals requires, and changing the other fields does not move a category within
		// a hash set.
		if (id == null) return 0;
		return 7 * id.hashCode();
	}
}
