/*
 * Mac platform settings: an application name, a volume name and the installer's JRE setup, each
 * set and read directly.
 */
package com.privavik.pulse.installer.model;

public class MMacPlatform {

	private String appName;
	private String volumeName;
	private MJreForInstaller jre;

	public MJreForInstaller getJre() {
		return jre;
	}

	public void setJre(MJreForInstaller jre) {
		this.jre = jre;
	}

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
