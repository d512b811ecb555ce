/*
 * Holds a JRE-from-installer usage string. getUsageMode maps it to a typed mode: "always" gives
 * ALWAYS, "if-needed" gives IF_NEEDED, and any other value or null gives null. Equality and hash
 * use the raw string, so two unrecognised strings that differ are still unequal.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MJreFromInstaller implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private String usage;

	@Deprecated
	public String getUsage() {
		return usage;
	}

	public void setUsage(String value) {
		this.usage = value;
	}

	public MJreFromInstallerUsageMode getUsageMode() {
		if("always".equals(usage)) return MJreFromInstallerUsageMode.ALWAYS;
		if("if-needed".equals(usage)) return MJreFromInstallerUsageMode.IF_NEEDED;
		
		return null;
	}

	@Override
	public int hashCode() {
		return (31 * (usage == null ? 1 : usage.hashCode()));
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		
		MJreFromInstaller other = (MJreFromInstaller)obj;
		
		if(usage == null) {
			if(other.usage != null) return false;
		} else if(!usage.equals(other.usage)) return false;
			
		return true;
	}
}
