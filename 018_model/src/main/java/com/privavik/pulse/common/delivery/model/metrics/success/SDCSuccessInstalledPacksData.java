/*
 * Wraps a list of installed pack entries that JAXB writes as repeated pack-version elements
 * directly under the enclosing element, with no wrapper element. The list starts empty, not null.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class SDCSuccessInstalledPacksData {

	private List<SDCSuccessInstalledPackData> packVersions = new ArrayList<SDCSuccessInstalledPackData>();

	@XmlElement(name = "pack-version")
	public List<SDCSuccessInstalledPackData> getPackVersions() {
		return packVersions;
	}

	public void setPackVersions(List<SDCSuccessInstalledPackData> packVersions) {
		this.packVersions = packVersions;
	}
}
