/*
 * Linux platform settings: an application name and the JRE setup for the installer.
 */
package com.privavik.pulse.installer.model;

public class MLinuxPlatform {

	private String appName;
	private MJreForInstaller jre;

	public MJreForInstaller getJre() {
		return jre;
	}

	public void setJre(MJreForInstaller jre) {
		this.jre = jre;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
