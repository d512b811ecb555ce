/*
 * Replies to a signing agent's poll. Two flags describe whether the agent is registered on the
 * server and its signing information. When there is work, it gives the work id, the URI of the
 * input to sign, the URI of a jar with the class to run and the named arguments to pass to it.
 * Module descriptors come along as well. The work id must come back in SigningFinalizeWorkRequest
 * on success or SigningWorkErrorRequest on failure.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptors;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "signing-get-work-response")
public class SigningGetWorkResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Both flags are nested elements of the FlagValue type, not plain booleans.
	 */
	private FlagValue registeredOnServer;
	private FlagValue signingInformation;
	/**
	 * Echoed back by the agent to name the work in finalize and error requests.
	 */
	private String workID;
	private String downloadURI;
	/**
	 * Points to the jar that holds classEntryPoint; the two are used together.
	 */
	private String jarToUseURI;
	private String classEntryPoint;
	/**
	 * A SortedMap keeps the arguments in key order, so the same arguments always serialize in the
	 * same order.
	 */
	private SortedMap<String, String> arguments;
	/**
	 * Following the request's sequence id rule, this is sent only when the agent's sequence id
	 * differs from the server's, so it may be null on a normal poll.
	 */
	private AgentModuleDescriptors moduleDescriptors;

	@XmlElement(name = "registered-on-server")
	public FlagValue getRegisteredOnServer() {
		return registeredOnServer;
	}

	public void setRegisteredOnServer(FlagValue registeredOnServer) {
		this.registeredOnServer = registeredOnServer;
	}

	@XmlElement(name = "signing-information")
	public FlagValue getSigningInformation() {
		return signingInformation;
	}

	public void setSigningInformation(FlagValue signingInformation) {
		this.signingInformation = signingInformation;
	}

	@XmlAttribute(name = "work-id")
	public String getWorkID() {
		return workID;
	}

	public void setWorkID(String workID) {
		this.workID = workID;
	}

	@XmlAttribute(name = "download-uri")
	public String getDownloadURI() {
		return downloadURI;
	}

	public void setDownloadURI(String downloadURI) {
		this.downloadURI = downloadURI;
	}

	@XmlAttribute(name = "jar-to-use-uri")
	public String getJarToUseURI() {
		return jarToUseURI;
	}

	public void setJarToUseURI(String jarToUseURI) {
		this.jarToUseURI = jarToUseURI;
	}

	@XmlAttribute(name = "class-entry-point")
	public String getClassEntryPoint() {
		return classEntryPoint;
	}

	public void setClassEntryPoint(String classEntryPoint) {
		this.classEntryPoint = classEntryPoint;
	}

	@XmlElement(name = "arguments")
	public SortedMap<String, String> getArguments() {
		return arguments;
	}

	public void setArguments(SortedMap<String, String> arguments) {
		this.arguments = arguments;
	}

	@XmlElement(name = "module-descriptors")
	public AgentModuleDescriptors getModuleDescriptors() {
		return moduleDescriptors;
	}

	public void setModuleDescriptors(AgentModuleDescriptors moduleDescriptors) {
		this.moduleDescriptors = moduleDescriptors;
	}
}
