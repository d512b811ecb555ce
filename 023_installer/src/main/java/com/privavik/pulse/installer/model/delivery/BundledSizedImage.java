/*
 * Holds one image entry made of a size, a path and a checksum, and copies it to and from the
 * attributes of a DOM element. Entries sort by the size's X value, then by path, then by checksum.
 */
package com.privavik.pulse.installer.model.delivery;

import org.w3c.dom.Element;

public class BundledSizedImage implements Comparable<BundledSizedImage> {
	
	private BundledImageSize size;
	private String path;
	private String checksum;
	
	public BundledSizedImage() { }
	
	public BundledSizedImage(BundledImageSize size, String path, String checksum) {
		this.size = size;
		this.path = path;
		this.checksum = checksum;
	}

	public BundledImageSize getSize() {
		return size;
	}
	
	public void setSize(BundledImageSize size) {
		this.size = size;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	public String getChecksum() {
		return checksum;
	}
	
	/**
	 * Writes the three fields as attributes of the given element; size must be set, because its
	 * constant name is written.
	 */
	public void toXML(Element node) {
		node.setAttribute("path", path);
		node.setAttribute("size", size.name());
		node.setAttribute("checksum", checksum);
	}
	
	public static BundledSizedImage fromXML(Element node) {
		BundledSizedImage img = new BundledSizedImage();
		
		img.setChecksum(node.getAttribute("checksum"));
		img.setPath(node.getAttribute("path"));
		try {
			img.setSize(BundledImageSize.valueOf(node.getAttribute("size")));
		} catch (Exception ex) {
			img.setSize(BundledImageSize.SIZE_64x64);
		}
		
		return img;
	}

	@Override
	public int compareTo(BundledSizedImage o) {
		if (this == o)
			return 0;

		// Subtracting the X values puts smaller sizes first; for example, X of 32 against 64 gives
		// -32. Both sizes must be non-null.
		int maxY = getSize().getX() - o.getSize().getX();
		if (maxY != 0)
			return maxY;

		// A null path sorts before a non-null one, and two null paths fall through to the checksum
		// comparison.
		if (getPath() == null) {
			if (o.getPath() != null)
				return -1;
		} else if (o.getPath() == null) {
			return 1;
		} else {
			int cmp = getPath().compareTo(o.getPath());
			if (cmp != 0) {
				return cmp;
			}
		}

		// Checksums follow the same rule: null first, and two nulls compare as equal.
		if (getChecksum() == null) {
			if (o.getChecksum() == null)
				return 0;
			return -1;
		}
		if (o.getChecksum() == null)
			return 1;

		return getChecksum().compareTo(o.getChecksum());
	}
}
