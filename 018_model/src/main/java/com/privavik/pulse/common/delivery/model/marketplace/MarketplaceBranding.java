/*
 * Holds the marketplace's name, description and sized images for XML, and opens image content
 * through the owning marketplace's content provider.
 */
package com.privavik.pulse.common.delivery.model.marketplace;

import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class MarketplaceBranding extends ModelObject implements IImagesSource {
	private String name;
	private String description;
	private SortedSet<SizedImage> images;
	/**
	 * The back-reference is kept out of XML and is set by the owning Marketplace.
	 */
	private Marketplace parent;
	
	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	@XmlElement(name="image")
	public SortedSet<SizedImage> getImages() {
		return images;
	}

	/**
	 * Drops the whole image set, not a single image.
	 */
	public void removeBrandingImage() {
		this.images = null;
	}
	
	public void setImages(SortedSet<SizedImage> images) {
		this.images = images;
	}

	public void setParent(Marketplace parent) {
		this.parent = parent;
	}
	
	@XmlTransient
	public Marketplace getParent() {
		return parent;
	}
	
	/**
	 * The parent must already be set; the image's path is resolved by the parent's content
	 * provider.
	 */
	@Override
	public InputStream getStream(SizedImage img) throws IOException {
		return getParent().getContentProvider().getStream(img.getPath());
	}
	
	/**
	 * Compares name, description and images with null checks, leaving out the parent so the
	 * comparison never walks back into the Marketplace.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MarketplaceBranding))
			return false;
		MarketplaceBranding other = (MarketplaceBranding) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (images == null) {
			if (other.images != null)
				return false;
		} else if (!images.equals(other.images))
			return false;
		return true;
	}
}
