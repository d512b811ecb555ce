/*
 * Holds the installer file name for each operating system of a pack build, bound for XML with the
 * file names as the elements linux, macosx and windows, and the signed flags as the attributes
 * macsigned and winsigned.
 */
package com.privavik.pulse.server.delivery.ws.pack;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class PackBuildInstallers {
	private String linuxFile;
	private String macFile;
	/**
	 * Defaults to false. The build-result code in this document sets only the file names, never
	 * these signed flags.
	 */
	private boolean macSigned;
	private String windowsFile;
	private boolean windowsSigned;

	@XmlElement(name = "linux")
	public String getLinuxFile() {
		return linuxFile;
	}

	public void setLinuxFile(String linuxFile) {
		this.linuxFile = linuxFile;
	}

	@XmlElement(name = "macosx")
	public String getMacFile() {
		return macFile;
	}

	public void setMacFile(String macFile) {
		this.macFile = macFile;
	}

	@XmlAttribute(name = "macsigned")
	public boolean isMacSigned() {
		return macSigned;
	}

	public void setMacSigned(boolean macSigned) {
		this.macSigned = macSigned;
	}

	@XmlElement(name = "windows")
	public String getWindowsFile() {
		return windowsFile;
	}

	public void setWindowsFile(String windowsFile) {
		this.windowsFile = windowsFile;
	}

	@XmlAttribute(name = "winsigned")
	public boolean isWindowsSigned() {
		return windowsSigned;
	}

	public void setWindowsSigned(boolean windowsSigned) {
		this.windowsSigned = windowsSigned;
	}
}
