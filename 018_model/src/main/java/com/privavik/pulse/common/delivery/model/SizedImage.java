/*
 * Image reference holding a size, a path and a checksum, serialized as XML attributes, with the
 * size converted through an adapter. Images are ordered by the size's X value, then the path, then
 * the checksum. The checksum can be computed lazily from a file.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class SizedImage implements Comparable<SizedImage> {
	
	public SizedImage() {
	}
	
	public SizedImage(ImageSize size, String path, String checksum) {
		this.size = size;
		this.path = path;
		this.checksum = checksum;
	}

	private ImageSize size;
	private String path;
	private String checksum;

	@XmlJavaTypeAdapter(ImageSizeAdapter.class)
	@XmlAttribute(name = "size")
	public ImageSize getSize() {
		return size;
	}

	public void setSize(ImageSize size) {
		this.size = size;
	}

	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	@XmlAttribute(name = "checksum")
	public String getChecksum() {
		return checksum;
	}

	@Override
	public int compareTo(SizedImage other) {
		if (this == other)
			return 0;
		// The subtraction gives the sign of the X difference. X values 32 and 16 give 16, so the
		// image with 16 sorts first. Y is not compared, and both sizes must be non-null.
		int x = getSize().getX() - other.getSize().getX();
		if (x != 0)
			return x;
		int path = CompareUtil.nullSafeCompare(getPath(), other.getPath());
		if (path != 0)
			return path;
		return CompareUtil.nullSafeCompare(getChecksum(), other.getChecksum());
	}
	
	/**
	 * Computes the checksum only when none is set, so an existing value is kept. An IOException
	 * from reading the file propagates and leaves the checksum null.
	 */
	public void calculateChecksumIfNeeded (File file) throws IOException {
		if (getChecksum() == null) {
			setChecksum(BinarySignatureService.calculateBinarySignature(file));
		}
	}

}
