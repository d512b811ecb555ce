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

/**
 * Signing work for the Admin Console Mac installer; ids look like
 * "<workID>::admin-console::macosx".
 */
public class AdminConsoleSignWorkOSX extends AbstractSignWorkOSX {
	
	public AdminConsoleSignWorkOSX(Set<SignerCapabilities> capabilities) {
		super("admin-console::macosx",capabilities); //$NON-NLS-1$
	}

	
	private String authToken;
	/**
	 * A shared static set that createWork passes to every instance.
	 */
	private static Set<SignerCapabilities> adminConsoleCapabilities = new HashSet<SignerCapabilities>();
	static {
		adminConsoleCapabilities.add(SignerCapabilities.TGZTODMG);
	}
	
	@Override
	public IStatus performWork(File tempFile) {
		DeliveryLog.io().log(Level.INFO, "Received signed installer for the Admin Console on Mac OS X");
		IStatus status=Status.OK_STATUS;
		// This call also caches this.targetFile, which the rename below uses; both refer to the
		// same file.
		File targetFile = getTargetFile();
		if (targetFile==null) {
			//there is no installer to sign
			DeliveryLog.io().log(Level.INFO, "No installer to sign for the Admin Console on Mac OS X");
			return Status.OK_STATUS;
		}
		try {
			//copy or rename to the target location, retrying the rename a few times
			boolean moved = false;
			int retryCount =0;
			// At most MAX_RENAME_RETRIES (3) attempts, with a 150 ms pause after each failure,
			// including the last.
			do {
				moved = tempFile.renameTo(this.targetFile);
				try {
					if (!moved) {
						Thread.sleep(150);
					}
				} catch (Exception e) {
					//just ignore if sleep fails and retry
				}
				retryCount = retryCount + 1;
			} while (!moved && retryCount < MAX_RENAME_RETRIES);
			
			if (!moved) {
				//if we can not move it, copy the file instead
				copyAndDelete(tempFile, targetFile);
			}
			
			//mark the installer as signed in its folder
			processSigningFileFlag(targetFile.getParentFile());
			// The token is dropped only on success; after an exception it stays registered.
			SigningQueueService.getInstance().removeAuthorizationToken(authToken);
			DeliveryLog.io().log(Level.INFO, "Finished processing signed installer for the Admin Console on Mac OS X");
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Can not copy admin console signed", e);
			status= new Status(IStatus.ERROR , Activator.PLUGIN_ID, "Can not copy admin console signed", e); //$NON-NLS-1$
		}
		return status;
	}
	
	/**
	 * A missing signing.properties is created. Other keys are kept, and
	 * "mac.signed" is what isSigned reads to skip this installer next time.
	 */
	private void processSigningFileFlag(File parentFile) throws FileNotFoundException, IOException {
		File signedFile = new File(parentFile,"signing.properties");
		Properties properties = new Properties();
		if (signedFile.exists()) {
			InputStream instream = new FileInputStream(signedFile);
			try {
				properties.load(instream);
			} finally {
				instream.close();
			}
		}
		
		FileOutputStream outstream= new FileOutputStream(signedFile);
		try {
			properties.put("mac.signed", "true");
			properties.store(outstream, "SDC Signing flags");
		} finally {
			outstream.close();
		}
	}
	
	/**
	 * A missing or unreadable flag file counts as unsigned.
	 */
	private static boolean isSigned(File parentFile) {
		boolean signed =false;
		File signedFile = new File(parentFile,"signing.properties");
		if (signedFile.exists()) {
			try {
				InputStream instream = new FileInputStream(signedFile);
				try {
					Properties properties = new Properties();
					properties.load(instream);
					signed = "true".equals(properties.getProperty("mac.signed"));
				} finally {
					instream.close();
				}
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Can not read admin console signing flag file");
			}
		}
		return signed;
	}
	
	@Override
	public String getVolumeName() {
		return "SDC Admin Console";
	}
	
	@Override
	public boolean isObsolete() {
		// Becomes true once the source .tgz is gone, e.g. after a copy fallback removed it.
		return !sourceFile.exists();
	}
	
	/**
	 * Returns an empty set when there is no installer or it is already signed, otherwise exactly
	 * one item.
	 */
	public static Set<ISigningWork> createWork() {
		Set<ISigningWork> work = new HashSet<ISigningWork>();
		File adminConsoleArtifact = getAdminConsoleInstallerFile();
		
		if (adminConsoleArtifact==null || !adminConsoleArtifact.exists()) {
			return work;
		}
		
		//if the artifact is already signed skip it
		if (isSigned(adminConsoleArtifact.getParentFile())){
			return work;
		}
		
		AdminConsoleSignWorkOSX signWork = new AdminConsoleSignWorkOSX(adminConsoleCapabilities);
		signWork.sourceFile = adminConsoleArtifact;
		signWork.artifactType = PackagePromotionArtifact.ArtifactType.OFFLINE_INSTALLER;
		signWork.priority = SignWorkPriority.ADMINCONSOLE.getPriority();
		//generate an authentication token
		signWork.authToken = GenerateID.generateID();
		// Keeps drawing IDs until one is unused, so each registered token belongs to one work
		// item.
		while (SigningQueueService.getInstance().hasAuthorizationToken(signWork.authToken)) {
			//we have this auth token already, try until we get one that is not used
			signWork.authToken = GenerateID.generateID();
		}
		//register authorization token with the queue
		SigningQueueService.getInstance().addAuthorizationToken(signWork.authToken);
		work.add(signWork);
		return work;
	}

	private static File getAdminConsoleBase() {
		return new File(AdminConsoleDirectoryService.getInstance().getDataDir(), "artifacts/admin-console/installers");
	}

	private static File getAdminConsoleInstallerFile() {
		if (!getAdminConsoleBase().isDirectory()) {
			//if there is no installers directory then there is no installer
			return null;
		}

		//take the first Mac OS X .tgz installer found
		File[] files = getAdminConsoleBase().listFiles();
		for (File file : files) {
			String fileName = file.getName();
			// Any name containing "macosx" and ending in ".tgz" matches.
			if (fileName.indexOf("macosx")>=0 && fileName.endsWith(".tgz")) {
				return file;
			}
		}

		return null;
	}


}
