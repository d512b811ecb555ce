/*
 * Asks the sdcagent endpoint of the WSEND service which packages a resolved user may install on a
 * given OS. It names SDCAgentResponse as its reply type and PATH as its endpoint, and carries no
 * authentication of its own, because it extends DeliveryWebServiceRequest rather than
 * AuthenticatedWebServiceRequest.
 */
package com.privavik.pulse.common.delivery.ws.sdcagent;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the packages a user can install on an OS.
 */
@XmlRootElement(name = "sdc-agent-request")
public class SDCAgentRequest extends DeliveryWebServiceRequest<SDCAgentResponse> {

	/**
	 * One shared constant, handed out by getWSRelativePath on every call.
	 */
	public static final WSPath PATH = new WSPath(WSType.WSEND, "sdcagent");

	private ResolvedUser user;
	private String os;

	@Override
	public Class<SDCAgentResponse> getResponseClass() {
		return SDCAgentResponse.class;
	}

	@Override
	public WSPath getWSRelativePath() {
		return PATH;
	}

	@XmlElement(name = "user")
	public ResolvedUser getUser() {
		return user;
	}

	public void setUser(ResolvedUser user) {
		this.user = user;
	}

	/**
	 * The OS goes out as an attribute of the root element, while the user is a nested element.
	 */
	@XmlAttribute(name = "os")
	public String getOS() {
		return os;
	}

	public void setOS(String os) {
		this.os = os;
	}
}
