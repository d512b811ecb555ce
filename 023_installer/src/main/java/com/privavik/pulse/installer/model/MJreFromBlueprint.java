/*
 * Wraps a single architecture preference for a JRE taken from a blueprint. Equality and hash
 * depend on that preference alone, with two nulls counting as equal. A null preference hashes to
 * 31, while a set one hashes to 31 times the preference's hash.
 */
package com.privavik.pulse.installer.model;

import java.io.Serializable;

public class MJreFromBlueprint implements Serializable {

	private static final long serialVersionUID = -8685995083389466117L;

	private MArchitecturePreference architecturePreference;
	
	public void setArchitecturePreference(MArchitecturePreference preference) {
		this.architecturePreference = preference;
	}

	public MArchitecturePreference getArchitecturePreference() {
		return architecturePreference;
	}

	@Override
	public int hashCode() {
		return (31 * (architecturePreference == null ? 1 : architecturePreference.hashCode()));
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		
		MJreFromBlueprint other = (MJreFromBlueprint)obj;
		
		if(architecturePreference == null) {
			if(other.architecturePreference != null) return false;
		} else if(!architecturePreference.equals(other.architecturePreference)) return false;
			
		return true;
	}
}
