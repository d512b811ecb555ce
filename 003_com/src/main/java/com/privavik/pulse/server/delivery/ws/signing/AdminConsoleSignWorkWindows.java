/*
 * Handles the signed Windows installer of the admin console as one unit of signing work.
 * createWork looks under the data directory's artifacts/admin-console/installers for the first
 * .exe whose name contains "windows". It skips the installer when signing.properties beside it
 * already marks windows.signed=true, and otherwise queues a work item holding a newly registered
 * authorization token. When the signed file comes back, performWork moves it into place, writes
 * the flag so later createWork calls find nothing to do, and releases the token with the signing
 * queue.
 */
package com.privavik.pulse.server.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;
import com.privavik.pulse.server.delivery.ws.migration.GenerateID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AdminConsoleSignWorkWindows extends AbstractSignWorkWindows {

	private String authToken;
	
	/**
	 * Capability set shared by every work item createWork builds; it holds only EXE and is filled
	 * once when the class loads.
	 */
	private static Set<SignerCapabilities> adminConsoleCapabilities = new HashSet<SignerCapabilities>();

	static {
		adminConsoleCapabilities.add(SignerCapabilities.EXE);
	}

	public AdminConsoleSignWorkWindows(Set<SignerCapabilities> capabilities) {
		super("admin-console::windows", capabilities); //$NON-NLS-1$
	}

	@Override
	public IStatus performWork(File input) {

		DeliveryLog.io().log(Level.INFO, "Received signed installer for the Admin Console on Windows");

		IStatus status = Status.OK_STATUS;

		File dirFile = getTargetFile();

		try {

			// try renaming a few times before falling back to copying
			int i = 0;
			boolean res;
			// Up to three rename attempts, sleeping 150 ms after each failed one so a file still
			// held briefly can be moved rather than copied; the sleep also runs after the third
			// failure, adding about 450 ms before the fallback.
			do {
				res = input.renameTo(this.targetFile);
				try {
					if (!res)
						Thread.sleep(150);
				} catch (Exception e) {
					// ignore
				}
				i++;
			} while (!res && i < 3);

			if (!res) {
				// Reached only when all three renames failed, for example when the input and the
				// target lie on different file systems.
				copyAndDelete(input, dirFile);
			}

			// Written only after the file is in place, so a failed move leaves the flag unset and
			// createWork will offer the installer again.
			processSigningFileFlag(dirFile.getParentFile());

			// The token is released only on success; any exception above skips this line and
			// leaves the token registered.
			SigningQueueService.getInstance().removeAuthorizationToken(authToken);

			DeliveryLog.io().log(Level.INFO, "Finished processing signed installer for the Admin Console on Windows");

		} catch (Exception e) {

			DeliveryLog.io().log(Level.SEVERE, "Can not copy admin console signed", e);
			// Failures are reported through the returned status rather than thrown, so callers
			// must check it.
			status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Can not copy admin console signed", e);
		}

		return status;
	}

	/**
	 * Rewrites every existing entry plus windows.signed=true. A missing file is created holding
	 * only that entry. Loading must finish and close
	 * first, because opening the output stream truncates the file.
	 */
	private void processSigningFileFlag(File parentFile) throws FileNotFoundException, IOException {
		File signingfile = new File(parentFile, "signing.properties");
		Properties properties = new Properties();

		if (signingfile.exists()) {
			InputStream instream = new FileInputStream(signingfile);
			try {
				properties.load(instream);
			} finally {
				instream.close();
			}
		}
		FileOutputStream outStream = new FileOutputStream(signingfile);
		try {
			properties.put("windows.signed", "true");
			properties.store(outStream, "SDC Signing flags");
		} finally {
			outStream.close();
		}
	}

	private static boolean isSigned(File parentFile) {
		// Gives false when the flag file is missing, cannot be read (a warning is logged), or
		// holds anything other than exactly "true", so "TRUE" or "yes" counts as unsigned.
		boolean ret = false;
		File signingfile = new File(parentFile, "signing.properties");
		if (!signingfile.exists()) {
			return ret;
		}
		try {
			InputStream instream = new FileInputStream(signingfile);
			try {
				Properties prop = new Properties();
				prop.load(instream);
				ret = "true".equals(prop.getProperty("windows.signed"));
			} finally {
				instream.close();
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Can not read admin console signing flag file");
		}
		return ret;
	}

	public static Set<ISigningWork> createWork() {

		Set<ISigningWork> partialWork = new HashSet<ISigningWork>();

		File adminConsoleWindowsFile = getAdminConsoleInstallerFile();

		// Returns an empty set, never null, when there is no installer or it is already signed.
		if (adminConsoleWindowsFile == null || !adminConsoleWindowsFile.exists() || isSigned(adminConsoleWindowsFile.getParentFile()))
			return partialWork;

		AdminConsoleSignWorkWindows newobj = new AdminConsoleSignWorkWindows(adminConsoleCapabilities);

		newobj.sourceFile = adminConsoleWindowsFile;
		newobj.artifactType = PackagePromotionArtifact.ArtifactType.OFFLINE_INSTALLER;
		newobj.priority = SignWorkPriority.ADMINCONSOLE.getPriority();

		newobj.authToken = GenerateID.generateID();

		// Regenerates until the queue does not already hold the ID, then registers it at once, so
		// the token exists before the work is handed out.
		while (SigningQueueService.getInstance().hasAuthorizationToken(newobj.authToken)) {
			newobj.authToken = GenerateID.generateID();
		}

		SigningQueueService.getInstance().addAuthorizationToken(newobj.authToken);

		partialWork.add(newobj);

		return partialWork;
	}

	private static File getAdminConsoleBase() {
		return new File(AdminConsoleDirectoryService.getInstance().getDataDir(), "artifacts/admin-console/installers");
	}

	private static File getAdminConsoleInstallerFile() {

		if (!getAdminConsoleBase().isDirectory()) {
			return null;
		}

		// Returns the first match in listing order; File.listFiles gives no ordering guarantee, so
		// with two matching installers the choice depends on the platform.
		for (File testfile : getAdminConsoleBase().listFiles()) {

			String fileName = testfile.getName();
			if (fileName.indexOf("windows") >= 0 && fileName.endsWith(".exe")) {
				return testfile;
			}
		}

		return null;
	}

	@Override
	public boolean isObsolete() {
		// Obsolete once the unsigned installer that createWork found no longer exists.
		return !sourceFile.exists();
	}

}
