/*
 * Records five integration settings as constants of SDCSuccessIntegrationsValue, each written as
 * one XML attribute. Every getter routes through SDCSuccessIntegrationsValueTypeAdapter, so the
 * attribute text is the constant's getValue string rather than its enum name. On reading, any text
 * that matches no constant becomes null.
 */
package com.privavik.pulse.common.delivery.model.metrics.success;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class SDCSuccessIntegrationsData {

	/**
	 * Fields start null. Unmarshalling also leaves a field null when its attribute text matches no
	 * constant.
	 */
	private SDCSuccessIntegrationsValue externalAuth;
	private SDCSuccessIntegrationsValue javaSign;
	private SDCSuccessIntegrationsValue windowsAgents;
	private SDCSuccessIntegrationsValue macAgents;
	private SDCSuccessIntegrationsValue reverseProxy;

	/**
	 * Attribute names differ from the properties, for example javaSign is written as javasigning
	 * and reverseProxy as reverseproxy, so renaming a Java property leaves the XML unchanged.
	 */
	@XmlJavaTypeAdapter(SDCSuccessIntegrationsValueTypeAdapter.class)
	@XmlAttribute(name = "externalauth")
	public SDCSuccessIntegrationsValue getExternalAuth() {
		return externalAuth;
	}

	public void setExternalAuth(SDCSuccessIntegrationsValue externalAuth) {
		this.externalAuth = externalAuth;
	}

	@XmlJavaTypeAdapter(SDCSuccessIntegrationsValueTypeAdapter.class)
	@XmlAttribute(name = "javasigning")
	public SDCSuccessIntegrationsValue getJavaSign() {
		return javaSign;
	}

	public void setJavaSign(SDCSuccessIntegrationsValue javaSign) {
		this.javaSign = javaSign;
	}

	@XmlJavaTypeAdapter(SDCSuccessIntegrationsValueTypeAdapter.class)
	@XmlAttribute(name = "windowsagents")
	public SDCSuccessIntegrationsValue getWindowsAgents() {
		return windowsAgents;
	}

	public void setWindowsAgents(SDCSuccessIntegrationsValue windowsAgents) {
		this.windowsAgents = windowsAgents;
	}

	@XmlJavaTypeAdapter(SDCSuccessIntegrationsValueTypeAdapter.class)
	@XmlAttribute(name = "macagents")
	public SDCSuccessIntegrationsValue getMacAgents() {
		return macAgents;
	}

	public void setMacAgents(SDCSuccessIntegrationsValue macAgents) {
		this.macAgents = macAgents;
	}

	@XmlJavaTypeAdapter(SDCSuccessIntegrationsValueTypeAdapter.class)
	@XmlAttribute(name = "reverseproxy")
	public SDCSuccessIntegrationsValue getReverseProxy() {
		return reverseProxy;
	}

	public void setReverseProxy(SDCSuccessIntegrationsValue reverseProxy) {
		this.reverseProxy = reverseProxy;
	}

}
