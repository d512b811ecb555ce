/*
 * JAXB bean for a channel's build: number, version and releaseDate are written as attributes,
 * followed by a <message> element and repeated <button> and <patch> elements built from the two
 * lists.
 */
package com.privavik.pulse.server.delivery.jetbrains.ws.update.model;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * A channel's <build number="..." version="..." releaseDate="...">: its message, download buttons
 * and the patches to it.
 */
public class JetBrainsUpdateChannelBuild {

	private String number;
	/**
	 * Written through VersionXmlAdapter, so the attribute text is whatever that adapter makes of
	 * the OSGi Version.
	 */
	private Version version;
	/**
	 * A primitive long, so an unset date is written as releaseDate="0", which is what the update
	 * feed test expects.
	 */
	private long releaseDate;
	private String message;
	/**
	 * Each entry becomes one <button> element in list order; a null list writes none.
	 */
	private List<JetBrainsUpdateChannelBuildButton> buttons;
	/**
	 * Each entry becomes one <patch> element in list order; a null list writes none.
	 */
	private List<JetBrainsUpdatePatch> patches;

	@XmlAttribute(name = "number")
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	@XmlAttribute(name = "version")
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(name = "releaseDate")
	public long getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(long releaseDate) {
		this.releaseDate = releaseDate;
	}

	@XmlElement(name = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@XmlElement(name = "button")
	public List<JetBrainsUpdateChannelBuildButton> getButtons() {
		return buttons;
	}

	public void setButtons(List<JetBrainsUpdateChannelBuildButton> buttons) {
		this.buttons = buttons;
	}

	@XmlElement(name = "patch")
	public List<JetBrainsUpdatePatch> getPatches() {
		return patches;
	}

	public void setPatches(List<JetBrainsUpdatePatch> patches) {
		this.patches = patches;
	}
}
