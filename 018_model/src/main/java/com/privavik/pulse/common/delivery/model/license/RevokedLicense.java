/*
 * Records which machines have had a license group revoked, with each machine tracked by an int id
 * and an optional reappeared marker. Callers can collect the revoked machine ids, optionally
 * leaving out machines that have reappeared, or look up one machine by id. Two records are equal
 * when they name the same license group.
 */
package com.privavik.pulse.common.delivery.model.license;

import com.sun.xml.txw2.annotation.XmlElement;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class RevokedLicense {

	private String licenseGroup;
	private Set<RevokedLicenseMachine> revokedMachines;

	@XmlAttribute(name = "group", required = true)
	public String getLicenseGroup() {
		return licenseGroup;
	}

	public void setLicenseGroup(String licenseGroup) {
		this.licenseGroup = licenseGroup;
	}

	@XmlElement
	public Set<RevokedLicenseMachine> getRevokedMachines() {
		return revokedMachines;
	}

	public void setRevokedMachines(Set<RevokedLicenseMachine> revokedMachines) {
		this.revokedMachines = revokedMachines;
	}

	public boolean hasRevokedMachines() {
		// This is true whenever a set is present, even an empty one.
		if (this.revokedMachines != null)
			return true;
		else
			return false;
	}

	public Set<Integer> getRevokedMachinesIDs(boolean includeReappeared) {
		if (!hasRevokedMachines())
			return Collections.emptySet();

		Set<Integer> ids = new HashSet<Integer>();

		for (RevokedLicenseMachine machine : this.revokedMachines) {
			// For example, if machine 1 has reappeared and machine 2 has not, false gives {2} and
			// true gives {1, 2}.
			if (!includeReappeared) {
				if (machine.getReappeared() == null) {
					ids.add(machine.getMachineId());
				}
			} else {
				ids.add(machine.getMachineId());
			}
		}

		return ids;
	}

	public RevokedLicenseMachine getRevokedMachine(int machineID) {
		// Unlike getRevokedMachinesIDs, this does not check hasRevokedMachines, so the set must be
		// non-null; the first machine with a matching id is returned, or null if none matches.
		for (RevokedLicenseMachine machine : this.revokedMachines) {
			if (machine.getMachineId() == machineID) {
				return machine;
			}
		}

		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof RevokedLicense))
			return false;
		
		// Equality uses only the group name, and the argument's group must be non-null.
		return ((RevokedLicense) obj).getLicenseGroup().equals(licenseGroup);
	}
}
