/*
 * Stores the package administrator password only in encoded form, written as the admin-password
 * attribute.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse2.common.util.BinarySignatureService;

import javax.xml.bind.annotation.XmlAttribute;

public class SecurityPolicyPackageAdmin extends ModelObject {

	private String encodedPassword;

	@XmlAttribute(name = "admin-password")
	public String getEncodedPassword() {
		return encodedPassword;
	}

	/**
	 * Stores the value as is, with no encoding, which suits a value that is already encoded, such
	 * as one read back from XML.
	 */
	public void setEncodedPassword( String encodedPassword ) {
		this.encodedPassword = encodedPassword;
	}

	public void setAndEncodePassword( String password ) throws Exception {
		// A null or empty password clears the stored value, so no admin-password attribute is
		// written.
		if( password == null || password.length() == 0 ) {
			encodedPassword = null;
		}
		else {
			// Hex MD5 of the password with a fixed suffix appended, taken over UTF-8 bytes. The
			// same input always gives the same string, so a candidate password can be checked by
			// encoding it this way and comparing.
			encodedPassword = BinarySignatureService.calculateHexedMD5( ( password + "one1nst4ll" ).getBytes("UTF-8") );
		}
	}
	
}
