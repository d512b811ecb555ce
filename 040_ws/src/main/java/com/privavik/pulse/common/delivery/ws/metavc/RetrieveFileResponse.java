package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Streams a zip whose "responseData" entry is this response marshalled and whose "responseFile"
 * entry is the file.
 */
@XmlRootElement(name = "retrieve-file-response")
public class RetrieveFileResponse extends BinaryWebServiceResponse {

	private String version;

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
