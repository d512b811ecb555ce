package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The license group a delivery package includes, by the id of a pack version's license group.
 */
public class SoftwarePackVersionIncludedLicense extends ModelObject {

	private String id;
	private Object parent;

	public SoftwarePackVersionIncludedLicense() {
	}

	public SoftwarePackVersionIncludedLicense(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlTransient
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}
}
