/*
 * Carries display data for a pack version or component: title, version text, qualifier,
 * description and a sorted set of sized images. Image bytes are fetched through the parent
 * version's content provider. The parent must therefore be set before getStream is used, either by
 * SoftwarePackVersion.setBranding or by the component's branding and parent setters.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.SizedImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class SoftwarePackVersionBranding extends ModelObject
		implements IImagesSource {
	private String title;
	private String version;
	private String qualifier;
	private String description;
	private SortedSet<SizedImage> sizedImages;
	/**
	 * Owning pack version; the transient getter excludes it from XML.
	 */
	private SoftwarePackVersion parent;

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute
	public String getTitle() {
		return this.title;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute
	public String getVersion() {
		return this.version;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement
	public String getDescription() {
		return this.description;
	}

	public void setImages(SortedSet<SizedImage> images) {
		this.sizedImages = images;
	}

	@XmlElement(name = "image")
	public SortedSet<SizedImage> getImages() {
		return this.sizedImages;
	}

	/**
	 * Creates the image set lazily, then adds a new size/path entry; whether it is kept beside an
	 * existing entry depends on how SizedImage orders its elements.
	 */
	public void putImage(ImageSize size, String path) {
		if (sizedImages == null) {
			sizedImages = new TreeSet<SizedImage>();
		}

		SizedImage img = new SizedImage();
		img.setSize(size);
		img.setPath(path);
		sizedImages.add(img);
	}

	public void setParent(SoftwarePackVersion parent) {
		this.parent = parent;
	}

	@XmlTransient
	public SoftwarePackVersion getParent() {
		return parent;
	}

	/**
	 * Resolves the image path against the parent's content provider, so a parent must be set first
	 * or this throws a NullPointerException.
	 */
	public InputStream getStream(SizedImage image) throws IOException {
		return getParent().getContentProvider().getStream(image.getPath());
	}

	@XmlAttribute(name = "qualifier")
	public String getQualifier() {
		return this.qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}
}
