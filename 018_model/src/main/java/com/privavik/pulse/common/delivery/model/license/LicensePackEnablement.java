package com.privavik.pulse.common.delivery.model.license;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Written as a "pack" element inside a license's enablements: the id of a pack the license
 * enables. Equal when the ids are, so a set holds each pack once.
 */
public class LicensePackEnablement extends LicenseEnablement {

	private String id;

	public LicensePackEnablement() {
	}

	public LicensePackEnablement(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LicensePackEnablement))
			return false;
		String otherId = ((LicensePackEnablement) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
