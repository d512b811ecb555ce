/*
 * Serves as the XML root element revoked-machines, whose license elements fill the list; the list
 * stays null until a setter or unmarshalling supplies it.
 */
package com.privavik.pulse.common.delivery.model.license;

import com.privavik.pulse.common.delivery.model.MetaDataPath;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="revoked-machines")
@MetaDataPath(base="metrics", name="revoked-licenses.xml", nesting=0, singleFile=true)
public class RevokedLicenses {
	private List<RevokedLicense> revokedLicenses;

	@XmlElement(name="license")
	public List<RevokedLicense> getRevokedLicenses() {
		return revokedLicenses;
	}
	
	public void setRevokedLicenses(
			List<RevokedLicense> revokedLicenses) {
		this.revokedLicenses = revokedLicenses;
	}
	
	/**
	 * True whenever a list is present, even an empty one; only a null list gives false.
	 */
	public boolean hasRevokedLicenses() {
		return revokedLicenses!=null;
	}
}
