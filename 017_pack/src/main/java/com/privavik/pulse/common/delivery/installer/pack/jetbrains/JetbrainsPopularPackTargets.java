/*
 * Maps the packFile attribute of one target element to a string, which stays null until set.
 */
package com.privavik.pulse.common.delivery.installer.pack.jetbrains;

import javax.xml.bind.annotation.XmlAttribute;

public class JetbrainsPopularPackTargets {
	private String packFile;

	@XmlAttribute(name="packFile")
	public String getPackFile() {
		return packFile;
	}

	public void setPackFile(String packFile) {
		this.packFile = packFile;
	} 
}
