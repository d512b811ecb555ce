/*
 * Holds one optional FlagValue each for Linux, Mac and Windows, and AccessPolicy nests it under
 * restrict-os. hasAll and hasNone test all three fields for presence. equals and hashCode compare
 * by field values, so two separate instances with the same flags count as equal.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

public class AccessPolicyRestrictOS extends ModelObject {

	private FlagValue linux;

	private FlagValue mac;

	private FlagValue windows;

	public FlagValue getLinux() {
		return linux;
	}

	public void setLinux(FlagValue linux) {
		this.linux = linux;
	}

	public boolean hasLinux() {
		return getLinux() != null;
	}

	public FlagValue getMac() {
		return mac;
	}

	public void setMac(FlagValue mac) {
		this.mac = mac;
	}

	public boolean hasMac() {
		return getMac() != null;
	}

	public FlagValue getWindows() {
		return windows;
	}

	public void setWindows(FlagValue windows) {
		this.windows = windows;
	}

	public boolean hasWindows() {
		return getWindows() != null;
	}

	/**
	 * True only when all three flags are present. When just some of them are set, both this and
	 * hasNone return false.
	 */
	public boolean hasAll() {
		return getWindows() != null && getLinux() != null && getMac() != null;
	}

	public boolean hasNone() {
		return getWindows() == null && getLinux() == null && getMac() == null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((linux == null) ? 0 : linux.hashCode());
		result = prime * result + ((mac == null) ? 0 : mac.hashCode());
		result = prime * result + ((windows == null) ? 0 : windows.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AccessPolicyRestrictOS other = (AccessPolicyRestrictOS) obj;
		if (linux == null) {
			if (other.linux != null) {
				return false;
			}
		} else if (!linux.equals(other.linux)) {
			return false;
		}
		if (mac == null) {
			if (other.mac != null) {
				return false;
			}
		} else if (!mac.equals(other.mac)) {
			return false;
		}
		if (windows == null) {
			if (other.windows != null) {
				return false;
			}
		} else if (!windows.equals(other.windows)) {
			return false;
		}
		return true;
	}
}
