package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Polls for signing work, waiting up to timeOut seconds for some.
 */
@XmlRootElement(name = "signing-get-work-request")
public class SigningGetWorkRequest extends AuthenticatedWebServiceRequest<SigningGetWorkResponse> {

	public static final WSPath PATH = new WSPath(WSType.WSBUILD, "signing/work");

	private int timeOut;
	private long moduleDescriptorsSequenceID;

	@Override
	public Class<SigningGetWorkResponse> getResponseClass() {
		return SigningGetWorkResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlAttribute(name = "time-out")
	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * The sequence id of the module descriptors the agent holds; others are sent only when it differs.
	 */
	@XmlAttribute(name = "module-descriptors-sequence-id")
	public long getModuleDescriptorsSequenceID() {
		return moduleDescriptorsSequenceID;
	}

	public void setModuleDescriptorsSequenceID(long moduleDescriptorsSequenceID) {
		this.moduleDescriptorsSequenceID = moduleDescriptorsSequenceID;
	}
}
