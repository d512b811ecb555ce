/*
 * Answers a signing login with an authentication key for later requests, the server's version
 * string and the agent module descriptors.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptors;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "signing-login-response")
public class SigningLoginResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * The key that the agent's later AuthenticatedWebServiceRequest calls, such as polling and
	 * finalizing, depend on.
	 */
	private AuthenticationKey authentication;
	private String serverVersion;
	/**
	 * The agent's starting module descriptors; later polls report the sequence id held so that
	 * only changes are sent again.
	 */
	private AgentModuleDescriptors moduleDescriptors;

	@XmlElement(name = "authentication")
	public AuthenticationKey getAuthentication() {
		return authentication;
	}

	public void setAuthentication(AuthenticationKey authentication) {
		this.authentication = authentication;
	}

	@XmlAttribute(name = "server-version")
	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	@XmlElement(name = "module-descriptors")
	public AgentModuleDescriptors getModuleDescriptors() {
		return moduleDescriptors;
	}

	public void setModuleDescriptors(AgentModuleDescriptors moduleDescriptors) {
		this.moduleDescriptors = moduleDescriptors;
	}
}
