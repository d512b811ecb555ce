/*
 * Pairs a target version string with an optional plugin-from-installer setting. Targets sort by
 * plain string comparison of their versions, so "10" sorts before "9"; the version must be set
 * before comparing.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MEclipseTarget 
	implements Comparable<MEclipseTarget>, Serializable {

	private static final long serialVersionUID = -8685995083389466117L;
	
	private String version;
	private MPluginFromInstaller pluginFromInstaller;

	
	public void setPluginFromInstaller(MPluginFromInstaller pluginFromInstaller) {
		this.pluginFromInstaller = pluginFromInstaller;
	}
	public MPluginFromInstaller getPluginFromInstaller() {
		return pluginFromInstaller;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public int compareTo(MEclipseTarget rhs) {
		if (this == rhs)
			return 0;
		return getVersion().compareTo(rhs.getVersion());
	}
	
}
