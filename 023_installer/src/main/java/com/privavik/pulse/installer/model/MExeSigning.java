/*
 * Holds one setting, the Windows signing script, as a plain string property.
 */
package com.privavik.pulse.installer.model;

public class MExeSigning {

	private String signWindowsScript;

	public String getSignWindowsScript() {
		return signWindowsScript;
	}

	public void setSignWindowsScript(String signWindowsScript) {
		this.signWindowsScript = signWindowsScript;
	}

}
