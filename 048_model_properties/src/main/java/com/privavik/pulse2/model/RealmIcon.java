/*
 * Pairs an icon's numeric id and name with its picture, held as the imported Image type. It is a
 * plain bean with no logic beyond getters and setters.
 */
package com.privavik.pulse2.model;

import org.eclipse.maynstall.common.type.Image;

/**
 * An icon of a realm's software, blueprints and folders.
 */
public class RealmIcon {

	private int id;
	private String name;
	private Image image;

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

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}
}
