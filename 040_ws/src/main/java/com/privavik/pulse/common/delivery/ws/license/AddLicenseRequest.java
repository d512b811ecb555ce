/*
 * Build-service request to license/add whose licence pack travels as a binary stream beside the
 * XML, which carries only the trial attribute. Because it implements IBinaryWebServiceRequest, the
 * stream comes from the IBinaryStreamProvider set on it, and XmlTransient keeps that provider out
 * of the XML.
 */
package com.privavik.pulse.common.delivery.ws.license;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Adds the licence pack carried as the request's one stream.
 */
@XmlRootElement(name = "add-license-request")
public class AddLicenseRequest extends AuthenticatedWebServiceRequest<AddLicenseResponse> implements
		IBinaryWebServiceRequest {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "license/add");

	/**
	 * Defaults to false; the getter is named getTrial rather than isTrial, and its annotation
	 * still maps it to the trial attribute.
	 */
	private boolean trial;
	private IBinaryStreamProvider streamProvider;

	@Override
	public Class<AddLicenseResponse> getResponseClass() {
		return AddLicenseResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "trial")
	public boolean getTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	@XmlTransient
	public IBinaryStreamProvider getStreamProvider() {
		return streamProvider;
	}

	public void setStreamProvider(IBinaryStreamProvider streamProvider) {
		this.streamProvider = streamProvider;
	}
}
