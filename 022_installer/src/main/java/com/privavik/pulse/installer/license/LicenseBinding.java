/*
 * Groups the installable units that share one p2 license and gives each group a display number
 * taken from a counter shared by all instances. For example, the first three bindings built after
 * restartLicenseCount are named "License 1", "License 2" and "License 3". Equality and hashing
 * follow the license, while ordering follows creation number.
 */
package com.privavik.pulse.installer.license;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;

public class LicenseBinding implements Comparable<LicenseBinding> {

	private final ILicense license;
	private HashSet<IInstallableUnit> ius;
	private int count;
	/**
	 * The constructor takes the current value and then increments it. restartLicenseCount sets
	 * numbering back to 1.
	 */
	private static int licenseCount = 1;

	public LicenseBinding(ILicense license) {
		this.license = license;
		this.ius = new HashSet<IInstallableUnit>();
		this.count = licenseCount++;
	}

	public static void restartLicenseCount() {
		licenseCount = 1;
	}

	public void add(IInstallableUnit iu) {
		ius.add(iu);
	}

	public void addAll(Set<IInstallableUnit> iuList) {
		ius.addAll(iuList);
	}

	/**
	 * Returns a copy, so changes made by callers do not reach the binding's own set.
	 */
	public HashSet<IInstallableUnit> getIUs() {
		return new HashSet<IInstallableUnit>(ius);
	}

	public ILicense getLicense() {
		return license;
	}

	public String getName() {
		return MessageFormat.format("License {0}", Integer.valueOf(count));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;

		if (obj instanceof LicenseBinding) {
			LicenseBinding other = (LicenseBinding) obj;
			// The count and the unit set are ignored, so two bindings for the same license are
			// equal.
			return license.equals(other.license);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return 43 + license.hashCode();
	}

	@Override
	public int compareTo(LicenseBinding o) {
		if (this == o)
			return 0;

		if (!(o instanceof LicenseBinding))
			return -1;

		// Never returns 0 for distinct objects. The binding with the lower count sorts first.
		if (count > o.getCount())
			return 1;

		return -1;
	}

	public int getCount() {
		return count;
	}

}
