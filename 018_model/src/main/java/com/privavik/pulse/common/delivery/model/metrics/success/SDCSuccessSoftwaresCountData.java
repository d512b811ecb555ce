/*
 * Wraps a list of software count entries that JAXB writes as repeated software elements with no
 * wrapper element. The list starts empty, and the setter may replace it.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class SDCSuccessSoftwaresCountData {

	private List<SDCSuccessSoftwareCountData> software = new ArrayList<SDCSuccessSoftwareCountData>();

	@XmlElement(name = "software")
	public List<SDCSuccessSoftwareCountData> getSoftware() {
		return software;
	}

	public void setSoftware(List<SDCSuccessSoftwareCountData> software) {
		this.software = software;
	}

}
