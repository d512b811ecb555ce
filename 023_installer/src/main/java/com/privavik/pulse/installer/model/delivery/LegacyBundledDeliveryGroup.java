package com.privavik.pulse.installer.model.delivery;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The single delivery group of older available-installers descriptions.
 */
public class LegacyBundledDeliveryGroup {

	private String id;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
