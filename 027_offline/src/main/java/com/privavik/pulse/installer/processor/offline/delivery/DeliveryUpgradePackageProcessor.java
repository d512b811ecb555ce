/*
 * Upgrades an installed profile through the inherited engine install, using the operands held in
 * the upgrade-operands context. Before that, it reads the profile's launcher configuration file to
 * find which VM the profile was started with. processLaunchConfiguration picks the file's encoding
 * from a five-byte header and scans for a "-vm" line. It takes the line after it as the VM path,
 * resolving a relative path against the profile's install folder, and passes any path found to
 * InterceptingEngine together with the profile id. Failures while reading the file are logged as
 * warnings and do not stop the upgrade.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IProfileUpgradeOperandsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.offline.perform.UpdateProfileKeys;
import com.privavik.pulse2.client.common.eclipseaccess.InterceptingEngine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer(IProfileUpgradeOperandsContext.class)
@ConfigurationConsumer(UpdateProfileKeys.class)
public class DeliveryUpgradePackageProcessor extends
		AbstractDeliveryP2EngineInstall {

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IProfileP2Context contextP2 = getContextProvider()
				.getContext(IProfileP2Context.class);
		IProfile profile = contextP2.getProfile();
		// The VM path is registered before the inherited install step runs.
		processLaunchConfiguration(profile);

		return super.runWithErrorHandling(monitor);
	}

	protected void processLaunchConfiguration(IProfile profile)
			throws CoreException {
		File existingVMFile = null;
		File launcherIniFile = getLauncherConfigurationFile(profile);
		BufferedReader reader = null;
		InputStream ini = null;
		try {
			if (launcherIniFile.exists()) {
				ini = new BufferedInputStream(new FileInputStream(
						launcherIniFile));
				// The mark limit of 100 is larger than the 5 bytes peeked below, so reset() can
				// rewind to the start of the file.
				ini.mark(100);
				byte[] buf = new byte[5];
				// read may return fewer than 5 bytes. On an empty file it returns -1, so the
				// String constructor throws and the catch below logs a warning, leaving no VM
				// found.
				int readSize = ini.read(buf);
				ini.reset();
				String header = "#ansi";
				String encoding = null;
				// "#ansi" selects ISO-8859-1 and "#utf8" selects UTF-8. Any other start leaves
				// encoding null, and the platform default charset is used. Because of the reset,
				// the header line is read again in the loop below and is ignored there, since it
				// is not "-vm".
				if (header.equals(new String(buf, 0, readSize, "ISO-8859-1"))) {
					encoding = "ISO-8859-1";
				} else {
					header = "#utf8";
					if (header.equals(new String(buf, 0, readSize, "UTF-8"))) {
						encoding = "UTF-8";
					}
				}

				if (encoding == null) {
					reader = new BufferedReader(new InputStreamReader(ini));
				} else {
					reader = new BufferedReader(new InputStreamReader(ini,
							encoding));
				}
				String line;
				boolean vmFollows = false;
				try {
					// Only a line that is exactly "-vm", with no trimming, arms the flag, and the
					// loop stops at the first line after it. For example, the lines "-vm" and
					// "jre/bin/javaw" give installFolder/jre/bin/javaw.
					while ((line = reader.readLine()) != null) {
						if (vmFollows) {
							existingVMFile = new File(line);
							if (!existingVMFile.isAbsolute()) {
								existingVMFile = new File(new File(profile
										.getProperty(IProfile.PROP_INSTALL_FOLDER)), 
										line);
							}
							break;
						} else if ("-vm".equals(line)) {
							vmFollows = true;
						}
					}
				} finally {
					// Closing the reader also closes the underlying stream. The outer finally
					// still closes ini, which covers the case where the reader was never created.
					reader.close();
				}
			}
		} catch (Exception ex) {
			InstallLog
					.io()
					.log(
							Level.WARNING,
							"Unable to open existing launcher.ini file",
							ex);
		} finally {
			if (ini != null) {
				try {
					ini.close();
				} catch (IOException e) {
					// Nothing more can be done with the stream here.
				}
			}
		}

		// This stays null when the file is missing, when "-vm" is the last line, or when reading
		// failed.
		if (existingVMFile != null) {
			InterceptingEngine.workaroundSetVMForProfileID(profile
					.getProfileId(), existingVMFile);
		}
	}

	@Override
	protected Operand[] getOperands() {
		IProfileUpgradeOperandsContext context = getContextProvider()
				.getContext(IProfileUpgradeOperandsContext.class);
		return context.getOperands();
	}

	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext unexpected) {
		IConfigurationContext config = getContextProvider()
				.getContext(IConfigurationContext.class);
		// The configured UpdateProfileKeys.ERROR_DESCRIPTION text is reported whatever the status
		// holds.
		unexpected.setSimpleErrorDescription(config
				.get(UpdateProfileKeys.ERROR_DESCRIPTION));
		return true;
	}

}
