/*
 * Keeps crash-recovery state for an installer run in a properties file under the base directory,
 * so that an interrupted action and its blueprint, profile IDs and profile location can be read
 * back later. Each getter opens the file only if it already exists, and returns null or NO_CRASH
 * otherwise. Each setter creates the file if needed, updates the in-memory properties and rewrites
 * the whole file. The RandomAccessFile stays open between calls, so the file is parsed once per
 * connection. releaseExclusivity closes it but keeps the file, while cleanupCrashFile empties it,
 * closes it and deletes it.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Defines the information stored for crash recovery. All properties are kept
 * in a single properties file that stays open while in use.
 */
public class InstallerCrashContextImpl extends TypedContext implements
		IInstallerCrashContext {

	private static final String ACTION = "in-progress-action";
	private static final String BLUEPRINT_ID = "changing-blueprint-id";
	private static final String TARGET_PROFILE_ID = "changing-profile-id";
	private static final String REPAIR_PROFILE_ID = "repairing-profile-id";
	private static final String TARGET_PROFILE_LOCATION = "changing-profile-directory";

	/**
	 * Null means not connected; the getters treat a null handle after connecting as "no crash
	 * file".
	 */
	private RandomAccessFile crashRandomAccessFile = null;
	private SortedProperties crashProperties = new SortedProperties();

	/**
	 * Connect to crash file; when it does not exist it is only created if
	 * requested.
	 */
	protected void connectToCrashFile(boolean create) throws IOException {
		// When already connected, the in-memory properties are taken as current and the file is
		// not read again.
		if (crashRandomAccessFile != null) {
			return;
		}
		File target = getCrashPropertiesFile();
		// Without create, a missing file leaves the handle null, which callers read as no crash.
		if (!target.exists() && !create) {
			return;
		}
		target.getParentFile().mkdirs();
		// The "rws" mode writes content and metadata to the device synchronously, so recorded
		// state survives a crash right after a setter returns.
		crashRandomAccessFile = new RandomAccessFile(target, "rws");
		if (crashRandomAccessFile.length() > 0) {
			byte[] crashBuffer = new byte[(int) crashRandomAccessFile.length()];
			crashRandomAccessFile.readFully(crashBuffer);
			crashProperties.load(new ByteArrayInputStream(crashBuffer));
		} else {
			// An empty file, such as one truncated by cleanupCrashFile whose delete did not
			// happen, holds no stored state.
			crashProperties.clear();
		}
	}

	protected File getCrashPropertiesFile() {
		IBaseDirectoryContext dirContext = contextProvider
				.getContext(IBaseDirectoryContext.class);
		// must check for dirname override here to ensure that we look for the
		// crash file in the correct location
		File base = new File(dirContext.getBaseDirectory(),
				System.getProperty("com.privavik.pulse.client.common.dirname.override",
						"Common"));
		// For example, a base directory /opt/app with no override gives
		// /opt/app/Common/configuration/oneinstall-inprogress.properties.
		return new File(base, "configuration/oneinstall-inprogress.properties");
	}

	protected void saveCrashFile() throws IOException {
		ByteArrayOutputStream outStrm = new ByteArrayOutputStream();
		crashProperties.store(outStrm, null);
		byte[] bytes = outStrm.toByteArray();
		// The file is overwritten from the start and then truncated to the new length, which cuts
		// off leftover bytes. For example, if the old content was 120 bytes and the new content is
		// 80, setLength(80) drops the last 40.
		crashRandomAccessFile.seek(0);
		crashRandomAccessFile.write(bytes);
		crashRandomAccessFile.setLength(bytes.length);
	}

	/**
	 * Releases the crash file exclusivity and deletes the file
	 */
	@Override
	public void cleanupCrashFile() throws IOException {
		if (crashRandomAccessFile != null) {
			// The file is truncated before closing, so it is already empty if the delete below
			// fails, and a later connect then loads no properties.
			crashRandomAccessFile.setLength(0);
			crashRandomAccessFile.close();
			crashRandomAccessFile = null;
			crashProperties.clear();
		}
		// The delete runs even when not connected, so it also removes a file left behind by
		// releaseExclusivity.
		getCrashPropertiesFile().delete();
	}

	/**
	 * Releases the crash file exclusivity but LEAVES the file present.
	 */
	@Override
	public void releaseExclusivity() throws IOException {
		// disconnect from crash file
		if (crashRandomAccessFile != null) {
			crashRandomAccessFile.close();
			crashRandomAccessFile = null;
		}
	}

	/**
	 * Get the crashed action, if any.
	 */
	@Override
	public InstallAction getInstallAction() {
		try {
			connectToCrashFile(false);
			if (crashRandomAccessFile == null) {
				// no crash
				return InstallAction.NO_CRASH;
			}
			String actionName = crashProperties.getProperty(ACTION);
			if (actionName == null) {
				// no crash
				return InstallAction.NO_CRASH;
			}
			// An unknown name makes valueOf throw IllegalArgumentException, which is handled below
			// by assuming no recovery.
			return InstallAction.valueOf(actionName);
		} catch (IOException e) {
			InstallLog
					.io()
					.log(
							Level.WARNING,
							"Unable to read crash file from filesystem, will assume no recovery",
							e);
			return InstallAction.NO_CRASH;
		} catch (IllegalArgumentException e) {
			InstallLog
					.io()
					.log(
							Level.WARNING,
							"Unknown action in crash file, will assume no recovery",
							e);
			return InstallAction.NO_CRASH;
		}
	}

	/**
	 * Records that an action is in progress, but don't overwrite an action
	 */
	@Override
	public void setInstallActionIfNotSet(InstallAction action)
			throws IOException {
		connectToCrashFile(true);
		String actionName = crashProperties.getProperty(ACTION);
		// The first recorded action wins: a later call with a different action leaves the stored
		// one unchanged and skips the write.
		if (actionName == null) {
			crashProperties.setProperty(ACTION, action.name());
			saveCrashFile();
		}
	}

	@Override
	public String getBlueprintID() throws IOException {
		connectToCrashFile(false);
		if (crashRandomAccessFile == null) {
			return null;
		}
		return crashProperties.getProperty(BLUEPRINT_ID);
	}

	@Override
	public void setBlueprintID(String blueprintID) throws IOException {
		connectToCrashFile(true);
		crashProperties.setProperty(BLUEPRINT_ID, blueprintID);
		saveCrashFile();
	}

	@Override
	public String getTargetProfileID() throws IOException {
		connectToCrashFile(false);
		if (crashRandomAccessFile == null) {
			return null;
		}
		return crashProperties.getProperty(TARGET_PROFILE_ID);
	}

	@Override
	public void setTargetProfileID(String targetProfileID) throws IOException {
		connectToCrashFile(true);
		crashProperties.setProperty(TARGET_PROFILE_ID, targetProfileID);
		saveCrashFile();
	}

	@Override
	public String getRepairProfileID() throws IOException {
		connectToCrashFile(false);
		if (crashRandomAccessFile == null) {
			return null;
		}
		return crashProperties.getProperty(REPAIR_PROFILE_ID);
	}

	@Override
	public void setRepairProfileID(String repairProfileID) throws IOException {
		connectToCrashFile(true);
		crashProperties.setProperty(REPAIR_PROFILE_ID, repairProfileID);
		saveCrashFile();
	}

	@Override
	public File getTargetProfileLocation() throws IOException {
		connectToCrashFile(false);
		if (crashRandomAccessFile == null) {
			return null;
		}
		String location = crashProperties.getProperty(TARGET_PROFILE_LOCATION);
		// A missing key returns null instead of building a File from null.
		if (location == null) {
			return null;
		}
		return new File(location);
	}

	@Override
	public void setTargetProfileLocation(File targetProfileLocation)
			throws IOException {
		connectToCrashFile(true);
		// The path is stored in absolute form, so the File returned on recovery does not depend on
		// the working directory at that time.
		crashProperties.setProperty(TARGET_PROFILE_LOCATION, targetProfileLocation.getAbsolutePath());
		saveCrashFile();
	}

	public IStatus validate() {
		// Always reports OK; no check of the stored crash state is made here.
		return Status.OK_STATUS;
	}

}
