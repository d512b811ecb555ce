/*
 * JAXB bean for one channel: six attributes (id, name, status, url, feedback, majorVersion) and a
 * single nested <build> element. It carries no logic, so what the feed shows for a channel comes
 * entirely from the values a caller sets.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A <channel> of a product in the IDE's update feed, with its newest build.
 */
public class JetBrainsUpdateChannel {

	private String id;
	private String name;
	private String status;
	private String url;
	private String feedback;
	/**
	 * A primitive, so an unset channel still writes majorVersion="0" rather than leaving the
	 * attribute out.
	 */
	private int majorVersion;
	/**
	 * When null, no <build> element is written for the channel.
	 */
	private JetBrainsUpdateChannelBuild build;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@XmlAttribute(name = "url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlAttribute(name = "feedback")
	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	@XmlAttribute(name = "majorVersion")
	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	@XmlElement(name = "build")
	public JetBrainsUpdateChannelBuild getBuild() {
		return build;
	}

	public void setBuild(JetBrainsUpdateChannelBuild build) {
		this.build = build;
	}
}
