package com.privavik.pulse.installer.model;

import com.privavik.pulse.installer.annotation.ImageKey;

/**
 * A configured image, read through the provider given to init from its src.
 */
public class MImage
	extends AbstractKeyedValue {

	private static final long serialVersionUID = -8685995083389466117L;

	private String src;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	@Override
	public Class<?> getAnnotationClass() {
		return ImageKey.class;
	}

}
