package com.privavik.pulse.installer.license;

import java.io.IOException;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.metadata.ILicense;

/**
 * Describes the capabilities of a library to hold user
 * acceptance of various licenses
 *
 */
public interface IInstallerLicenseLibrary {

	/**Verification of license acceptance data*/
	public abstract boolean isAccepted(ILicense license, int processId);

	/**Support for bulk manipulation of accepted licenses data*/
	public abstract void acceptLicenses(int processId,
			Set<LicenseBinding> licenses, IProgressMonitor mon) throws IOException;

}
