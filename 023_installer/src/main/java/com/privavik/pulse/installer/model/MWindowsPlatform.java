/*
 * Holds the application name and JRE settings for a Windows target.
 */
package com.privavik.pulse.installer.model;

public class MWindowsPlatform {
	private String appName;
    private MJreForInstaller jre;
    
	public MJreForInstaller getJre() {
		return this.jre;
	}

	public void setJre(MJreForInstaller jre) {
		this.jre = jre;
	}

	public String getAppName() {
		return this.appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
