/*
 * Decides which applicable licenses the current user has already accepted, using a properties file
 * named licenses.properties in the configuration directory. Under a key equal to the user ID, the
 * file holds a comma-separated list of hexadecimal digests; each applicable license whose P2
 * license UUID is among them goes into the accepted set of the license storage context, and every
 * other one into the unaccepted set. If the file is absent, the storage context is left untouched;
 * if reading or parsing fails, a warning is logged and the sequence still continues.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IApplicableLicensesContext;
import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.ILicenseStorageContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.base.IUserContext;
import com.privavik.pulse.installer.license.License;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer({ ICommonDirectoriesContext.class, IUserContext.class,
		IApplicableLicensesContext.class, IConfigurationContext.class })
@ContextProvider({ ILicenseStorageContext.class })
@ConfigurationConsumer(CheckPersistedLicensesKeys.class)
public class CheckPersistedLicensesProcessor extends
		ProcessorWithFatalErrorHandling {

	private static final String LICENSES_PROPERTIES = "licenses.properties";

	@Override
	public int getTotalWork() {
		// Must match the units reported below: 1 when the file is found, 1 after loading, 1 after
		// the digest lookup, 1 after reading applicable licenses, 1 after reading the storage sets
		// and 2 after sorting, for 7 in all.
		return 7;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		monitor.beginTask("Check persisted licenses", 7);
		// load persisted license acceptances
		Properties props = new Properties();
		File licform = getLicensesFile();
		// When the file does not exist, no work is reported and the storage context keeps whatever
		// sets it already had.
		if (licform != null && licform.exists()) {
			monitor.worked(1);
			try {
				FileInputStream fis = new FileInputStream(licform);
				try {
					// The stream is closed in the finally block even when load throws, and that
					// exception then reaches the catch below.
					props.load(fis);
				} finally {
					fis.close();
				}
				// The property key is the user ID as a decimal string, so the anonymous ID -1
				// reads key "-1". A missing key gives an empty digest set, which puts every
				// applicable license into the unaccepted set.
				monitor.worked(1);
				// find accepted licenses for this user
				Set<BigInteger> userDigests = splitDigests(props
						.getProperty(Integer
								.toString(getContextProvider().getContext(
										IUserContext.class).getUserID())));
				monitor.worked(1);
				Set<License> applicableLicenses = getContextProvider()
						.getContext(IApplicableLicensesContext.class)
						.getApplicableLicenses();
				// A null applicable set is treated as empty, so the loop adds nothing and the
				// storage sets are written back as they were.
				if (applicableLicenses == null)
					applicableLicenses = new HashSet<License>();
				monitor.worked(1);
				Set<License> acceptedLicenses = getContextProvider()
						.getContext(ILicenseStorageContext.class)
						.getAcceptedLicenses();
				Set<License> unacceptedLicenses = getContextProvider()
						.getContext(ILicenseStorageContext.class)
						.getUnacceptedLicenses();
				// Licenses are added to the sets already held by the storage context rather than
				// to fresh ones; only null sets are replaced.
				if (acceptedLicenses == null)
					acceptedLicenses = new HashSet<License>();
				if (unacceptedLicenses == null)
					unacceptedLicenses = new HashSet<License>();
				monitor.worked(1);
				// prepare list of licenses
				for (License applicableLicense : applicableLicenses) {
					// The UUID is matched against the parsed digests with Set.contains, so it
					// matches only when it equals one of the BigInteger values.
					if (userDigests
							.contains(applicableLicense.getP2License().getUUID()))
						acceptedLicenses.add(applicableLicense);
					else
						unacceptedLicenses.add(applicableLicense);
				}
				getContextProvider().getContext(ILicenseStorageContext.class)
						.setAcceptedLicenses(acceptedLicenses);
				getContextProvider().getContext(ILicenseStorageContext.class)
						.setUnacceptedLicenses(unacceptedLicenses);
				monitor.worked(2);
			} catch (Exception e) {
				// This also catches a NumberFormatException from a malformed digest. Because the
				// exception can arrive before the setters run, the storage context may not be
				// updated at all, but the installation still moves to the next step.
				InstallLog.install().log(Level.WARNING,
						"Unable to read " + LICENSES_PROPERTIES, e);
				return SequenceResult.createNext();
			}
		}
		return SequenceResult.createNext();
	}

	private File getLicensesFile() {
		File configurationDirectory = getContextProvider().getContext(
				ICommonDirectoriesContext.class).getConfigurationDirectory();
		// Resolves to <configuration directory>/licenses.properties; the file may not exist.
		return new File(configurationDirectory, LICENSES_PROPERTIES);
	}

	// Parses hex digests, e.g. "1a,ff" becomes {26, 255}. Null or empty input gives an empty set.
	// Parts are not trimmed, so " ff" or the empty part in "1a,,ff" makes BigInteger throw
	// NumberFormatException.
	private Set<BigInteger> splitDigests(String digests) {
		Set<BigInteger> result = new HashSet<BigInteger>();
		if (digests == null || digests.length() == 0)
			return result;
		String[] parts = digests.split(",");
		for (String part : parts) {
			result.add(new BigInteger(part, 16));
		}
		return result;
	}

	@Override
	protected boolean describeError(IStatus error,
			IUnexpectedErrorContext unexpectedErrorContext) {
		// The user-facing error text comes from the configured ERROR_DESCRIPTION key.
		unexpectedErrorContext
				.setSimpleErrorDescription(getContextProvider()
						.getContext(IConfigurationContext.class)
						.get(CheckPersistedLicensesKeys.ERROR_DESCRIPTION));
		return true;
	}

}
