/*
 * A server enablement of a license, carrying only an evaluation flag that is written as an XML
 * attribute and defaults to false.
 */
package com.privavik.pulse.common.delivery.model.license;

import javax.xml.bind.annotation.XmlAttribute;

public class LicenseServerEnablement extends LicenseEnablement {

	private boolean evaluation;

	@XmlAttribute(name = "evaluation")
	public boolean isEvaluation() {
		return evaluation;
	}

	public void setEvaluation(boolean evaluation) {
		this.evaluation = evaluation;
	}

}
