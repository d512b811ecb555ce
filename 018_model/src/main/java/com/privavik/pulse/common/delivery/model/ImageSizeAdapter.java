/*
 * Converts ImageSize constants to and from XML by dropping or adding the SIZE_ prefix.
 */
package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * maps the image size to its name without the size prefix.
 */
public class ImageSizeAdapter extends XmlAdapter<String, ImageSize> {

	private static final String SIZE_PREFIX = "SIZE_";
	
	@Override
	public ImageSize unmarshal(String value) throws Exception {
		if(value == null || value.length() == 0) {
			return null;
		}
		try {
			// Empty, null or unknown names yield null rather than an error; a name X maps to the
			// constant SIZE_X.
			return Enum.valueOf(ImageSize.class, SIZE_PREFIX + value);
		} catch(Exception e) {
			return null;
		}
	}
	
	@Override
	public String marshal(ImageSize size) throws Exception {
		// A null size marshals as an empty string, which unmarshals back to null.
		if(size == null) {
			return "";
		} else {
			return size.name().substring(SIZE_PREFIX.length());
		}
	}

}
