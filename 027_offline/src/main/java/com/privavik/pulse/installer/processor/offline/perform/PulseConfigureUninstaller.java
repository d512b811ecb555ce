package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.client.common.shortcut.AddRemoveDefinition;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.annotation.PropertyConsumer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MUninstaller;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.p2.OnInstallOnlyPhase;
import com.privavik.pulse2.common.util.SafeFileUtil;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * The phase for installing the uninstaller to the local computer.
 * 
 * @see MUninstaller
 */
@PropertyConsumer(value = { "com.privavik.pulse.common.enable.i18n.eclipse.exe.support" })
public class PulseConfigureUninstaller extends OnInstallOnlyPhase {

	private static final String JAVA = "java"; //$NON-NLS-1$
	private static final String JAVAW_EXE = "javaw.exe"; //$NON-NLS-1$
	private static final String WIN32_CLIENT_JVM_DLL = "client/jvm.dll"; //$NON-NLS-1$
	private static final String JAVA_BIN_DIR = "bin"; //$NON-NLS-1$

	private final MInstallerInstance installerInstance;
	private final MUninstaller uninstaller;
	private final IInstallerDataSourceContext installerDataSource;
	private final IUndoInstallContext undoInstallContext;
	private final IConfigurationContext configurationContext;
	private IProfileP2Context p2Context;
	private final JREConfiguration jreConfiguration;
	private final IInstallerWarningContext warningsContext;
	private final String warningMessage;

	/**
	 * Create a new phase
	 * 
	 * @param installerInstance
	 * @param installerDataSource
	 * @param undoInstallContext
	 * @param configurationContext
	 */
	protected PulseConfigureUninstaller(int weight,
			MInstallerInstance installerInstance,
			IInstallerDataSourceContext installerDataSource,
			IUndoInstallContext undoInstallContext,
			IConfigurationContext configurationContext,
			IProfileP2Context p2Context, JREConfiguration jreConfiguration,
			IInstallerWarningContext warningsContext, String warningMessage) {
		super("pulseConfigureUninstaller", weight); //$NON-NLS-1$
		this.installerInstance = installerInstance;
		this.jreConfiguration = jreConfiguration;
		this.uninstaller = installerInstance.getUninstaller();
		this.installerDataSource = installerDataSource;
		this.undoInstallContext = undoInstallContext;
		this.configurationContext = configurationContext;
		this.p2Context = p2Context;
		this.warningsContext = warningsContext;
		this.warningMessage = warningMessage;
		// All of this phase's progress weight goes to the post-perform step, which is where
		// completeOnInstall runs.
		this.prePerformWork = 0;
		this.mainPerformWork = 0;
		this.postPerformWork = 2000;
	}

	@Override
	protected IStatus completeOnInstall(IProgressMonitor monitor,
			IProfile profile, Map profileProperties) {

		// determine if we need to install the uninstaller at all
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		// A null uninstaller means this instance ships none, so the phase completes with nothing
		// to do.
		if (uninstaller == null)
			return Status.OK_STATUS;

		// TODO: eliminate the hard-coded constants

		SubMonitor progress = SubMonitor.convert(monitor, 70);

		// get the target location we will install the uninstaller
		File uninstallerInstallDir = createUninstallerBaseDir(profile,
				progress.newChild(1));

		// first copy the contents of the uninstaller package
		IStatus status = installerDataSource.copyUninstallerInstallerContents(
				uninstallerInstallDir, progress.newChild(45));
		if (status.matches(IStatus.ERROR)) {
			return status;
		}

		// record the location of the actual executable
		String uninstallerExecutableLocation = null;

		// now copy the executable
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		String exeDataLocation = getExeDataLocation();

		NamedInputStream is = installerDataSource.getData(exeDataLocation);
		// A missing executable is reported as a WARNING so the whole installation does not fail.
		// This return skips the INI, properties, settings and Add/Remove steps.
		if (is == null) {
			return new Status(
					IStatus.WARNING,
					"com.privavik.pulse.installer.processor.offline", // not critical enough to fail whole
										// installation
					"Unable to prepare uninstaller as it is not available from the data source"); //$NON-NLS-N$
		}
		ZipInputStream zis = new ZipInputStream(is);
		try {
			ZipEntry entry;

			FileOutputStream fos = null;
			byte[] buff = new byte[16384];
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;

				String entryName = entry.getName();
				File target = new File(uninstallerInstallDir, entryName);
				// Entries whose canonical path escapes the uninstaller directory, such as "../x",
				// abort the whole copy; the IOException is turned into an ERROR status below.
				if (!isWithinDirectory(uninstallerInstallDir, target)) {
					throw new IOException(
							"Archive entry is outside of the uninstaller directory: " //$NON-NLS-1$
									+ entryName);
				}

				// record the location of the executable
				if (entryName.startsWith("one-uninstall")) {
					uninstallerExecutableLocation = target.getAbsolutePath();
				}

				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				// Nested entries need their parent directories created before the file can be
				// opened.
				target.getParentFile().mkdirs();
				fos = new FileOutputStream(target);
				try {
					StreamServices.copy(zis, fos, buff);
					zis.closeEntry();
				} finally {
					fos.close();
				}
				// Each extracted entry adds one unit beyond the fixed children of the 70-unit
				// monitor.
				progress.worked(1);
			}
		} catch (IOException ioe) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
					"Could not copy the uninstaller EXE file", ioe); //$NON-NLS-1$
		} finally {
			try {
				zis.close();
			} catch (IOException e) {
			}
		}

		// take care of permissions for *non Windows*
		if (uninstallerExecutableLocation != null
				&& !Platform.OS_WIN32.equals(Platform.getOS())
				&& new File("/bin/chmod").exists()) {
			try {
				PlatformServices.getInstance()
						.exec(uninstallerInstallDir,
								new String[] { "/bin/chmod", "+x",
										uninstallerExecutableLocation });
			} catch (Exception e) {
				InstallLog.io().log(Level.WARNING,
						"Unable to change executable bit for uninstaller");
			}
		}

		// copy the INI file
		String relativeIni = getIniFileLocation();
		File uninstallIniFile = new File(uninstallerInstallDir,
				"one-uninstall.ini");
		IStatus iniFileStatus = installerDataSource.copyInstallerFile(
				relativeIni, uninstallIniFile, progress.newChild(1));

		// check for cancellation and error
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		if (iniFileStatus.matches(IStatus.ERROR))
			return iniFileStatus;

		// now update the launcher configuration
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;
		File jvmExecutable = null;
		File jreDirectory = jreConfiguration.getJre();
		// With no usable JRE directory, jvmExecutable stays null and the INI gets no new -vm
		// entry.
		if (jreDirectory != null && jreDirectory.exists()) {
			jvmExecutable = resolveJVMExecutable(jreDirectory);
		}
		IStatus iniUpdate = updateLauncherIniSettings(uninstallIniFile,
				jvmExecutable);
		if (iniUpdate.matches(IStatus.ERROR))
			return iniUpdate;

		// now customize the uninstaller properties
		IStatus result = setUninstallerProperties(new File(
				uninstallerInstallDir, "configuration/config.ini"), profile);
		if (result.matches(IStatus.ERROR))
			return result;

		// and finally install the settings
		File uninstallerSettingsDirectory = new File(uninstallerInstallDir,
				"settings");
		status = installerDataSource.copyUninstallerSettingsDirectory(
				uninstallerSettingsDirectory, progress.newChild(20));

		if (status.matches(IStatus.ERROR)) {
			return status;
		}

		// check for cancellation
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;

		// now we have to prepare the Add/Remove for uninstallation in the event
		// that said installation fails

		// let's snag the existing registration key, if it still exists, so that
		// it can be restored if the install fails mid-way... if it's not
		// there, we'll have an undo runnable that will remove the profile's
		// registration, if any
		String addRemoveBlueprintKey = profile.getProfileId();
		AddRemoveDefinition existing = ShortcutServices.getDefault()
				.getAddRemoveDefinition(addRemoveBlueprintKey);
		IUndoRunnable undoRunnable;
		if (existing == null) {
			undoRunnable = new AddRemoveDeleteUndoRunnable(
					addRemoveBlueprintKey);
		} else {
			undoRunnable = new AddRemoveRestoreUndoRunnable(existing);
		}
		undoInstallContext.addUndoRunnable(undoRunnable);
		progress.worked(1);

		// check for cancellation
		if (monitor.isCanceled())
			return Status.CANCEL_STATUS;

		// now go create the Add/Remove definition
		IStatus addRemoveResult = registerAddRemove(profile,
				uninstallerInstallDir, uninstallerExecutableLocation,
				addRemoveBlueprintKey);
		// A failed registration is logged and recorded as a warning, and the phase still
		// completes.
		if (!addRemoveResult.isOK()) {
			InstallLog.install()
					.log(Level.WARNING,
							"Errors occurred while creating Add/Remove definition in the Windows registry"); //$NON-NLS-N$

			// record the warning
			Status warningStatus = new Status(IStatus.WARNING, "com.privavik.pulse.installer.processor.offline",
					warningMessage, addRemoveResult.getException());
			warningsContext.addWarning(warningStatus);
		}

		progress.worked(1);
		return Status.OK_STATUS;
	}

	/**
	 * Register the uninstaller program in the Windows Add/Remove registry.
	 * 
	 * @param profile
	 * @param baseDir
	 * @param uninstallerExecutable
	 * @param addRemoveBlueprintKey
	 * @return the status of the registration
	 */
	private IStatus registerAddRemove(IProfile profile, File baseDir,
			String uninstallerExecutable, String addRemoveBlueprintKey) {
		AddRemoveDefinition definition = new AddRemoveDefinition();
		definition.setKeySuffix(addRemoveBlueprintKey);

		String displayName = configurationContext
				.get(AbstractP2EngineInstallKeys.ADD_REMOVE_DISPLAY_NAME);
		// An empty or missing configured display name falls back to the profile's own display-name
		// property.
		if (displayName == null || displayName.length() == 0)
			displayName = profile
					.getProperty("com.privavik.pulse.installer.add.remove.display.name"); //$NON-NLS-1$
		definition.setDisplayName(displayName);

		File iconFile = null;
		NamedInputStream productIcon = configurationContext
				.get(AbstractP2EngineInstallKeys.ADD_REMOVE_PRODUCT_ICON);
		if (productIcon != null) {
			try {
				// The buffer is sized from the stream's reported length and filled completely
				// from the stream.
				byte[] buffer = new byte[(int) productIcon.getLength()];
				new DataInputStream(productIcon).readFully(buffer);
				iconFile = createIcon(buffer, baseDir);
			} catch (IOException e) {
				return new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
						"Unable to copy the add/remove product image", e); //$NON-NLS-1$
			} finally {
				try {
					productIcon.close();
				} catch (IOException e) {
				}
			}
		}
		// Without an icon, the display icon is explicitly set to null rather than left unset.
		if (iconFile != null) {
			definition.setDisplayIcon(iconFile.getAbsolutePath());
		} else {
			definition.setDisplayIcon(null);
		}
		definition.setInstallPath(profile
				.getProperty(IProfile.PROP_INSTALL_FOLDER));
		definition.setUninstallPath(uninstallerExecutable);

		String publicVersion = configurationContext.get(TextKey
				.resolve("%public.version")); //$NON-NLS-1$
		definition.setDisplayVersion(publicVersion);

		// For example, "3.2.1" gives major 3 and minor 2. The casts rely on the first two segments
		// being integers.
		Version internalVersion = Version.parseVersion(configurationContext
				.get(TextKey.resolve("%internal.version"))); //$NON-NLS-1$
		definition.setVersionMajor((Integer) internalVersion.getSegment(0));
		definition.setVersionMinor((Integer) internalVersion.getSegment(1));

		// now handle the remaining, optional value

		String publisher = configurationContext
				.get(AbstractP2EngineInstallKeys.ADD_REMOVE_PUBLISHER);
		if (publisher != null && publisher.length() > 0)
			definition.setPublisher(publisher);

		String helpLink = configurationContext
				.get(AbstractP2EngineInstallKeys.ADD_REMOVE_HELP_LINK);
		if (helpLink != null && helpLink.length() > 0)
			definition.setHelpLink(helpLink);

		String helpTelephone = configurationContext
				.get(AbstractP2EngineInstallKeys.ADD_REMOVE_HELP_TELEPHONE);
		if (helpTelephone != null && helpTelephone.length() > 0)
			definition.setHelpTelephone(helpTelephone);

		String aboutUrl = configurationContext
				.get(AbstractP2EngineInstallKeys.ADD_REMOVE_URL_INFO_ABOUT);
		if (aboutUrl != null && aboutUrl.length() > 0)
			definition.setUrlInfoAbout(aboutUrl);

		String readmeLocation = configurationContext
				.get(AbstractP2EngineInstallKeys.ADD_REMOVE_README_LOCATION);
		if (readmeLocation != null && readmeLocation.length() > 0)
			definition.setReadmeLocation(readmeLocation);

		String comments = configurationContext
				.get(AbstractP2EngineInstallKeys.ADD_REMOVE_COMMENTS);
		if (comments != null && comments.length() > 0)
			definition.setComments(comments);

		return ShortcutServices.getDefault().registerAddRemove(definition);
	}

	/**
	 * Locate the JVM executable within the given JRE directory. On Windows,
	 * javaw.exe is preferred when a client jvm.dll path contains characters
	 * outside of Latin-1.
	 * 
	 * @param jreDirectory
	 *            the JRE directory
	 * @return the absolute JVM executable file
	 */
	private File resolveJVMExecutable(File jreDirectory) {
		File binDir = new File(jreDirectory, JAVA_BIN_DIR);
		File jreBinDir = new File(jreDirectory, "jre/bin");
		File jvmExecutable;
		if (Platform.OS_WIN32.equals(Platform.getOS())) {
			File binClientDll = new File(binDir, WIN32_CLIENT_JVM_DLL);
			File jreBinClientDll = new File(jreBinDir, WIN32_CLIENT_JVM_DLL);
			File javaw = new File(jreBinDir, JAVAW_EXE);
			if (!javaw.exists()) {
				javaw = new File(binDir, JAVAW_EXE);
			}
			// javaw.exe wins whenever either client jvm.dll path holds a character outside
			// non-control Latin-1. Otherwise the client DLL under bin is tried before the one
			// under jre/bin.
			if (javaw.exists()
					&& (!isLatinChars(binClientDll.getAbsolutePath()) || !isLatinChars(jreBinClientDll
							.getAbsolutePath()))) {
				jvmExecutable = javaw;
			} else if (binClientDll.exists()) {
				jvmExecutable = binClientDll;
			} else if (jreBinClientDll.exists()) {
				jvmExecutable = jreBinClientDll;
			} else {
				jvmExecutable = new File(binDir, JAVAW_EXE);
			}
		} else {
			jvmExecutable = new File(binDir, JAVA);
		}
		return jvmExecutable.getAbsoluteFile();
	}

	/**
	 * Check whether the target file resolves to a location within the given
	 * directory.
	 */
	private static boolean isWithinDirectory(File dir, File target)
			throws IOException {
		// A null directory is checked against the canonical current working directory.
		File base = (dir != null ? dir : new File("")).getCanonicalFile(); //$NON-NLS-1$
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as "/opt/app/Uninstaller2" from passing as
		// inside "/opt/app/Uninstaller". Canonical paths also resolve ".." and symbolic links
		// before the prefix test.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Check whether the text contains only non-control Latin-1 characters.
	 */
	private static boolean isLatinChars(String text) {
		for (char c : text.toCharArray()) {
			if (Character.isISOControl(c)) {
				return false;
			}
			// Latin-1 covers code points 0x00 to 0xFF, so any char from U+0100 up fails. Control
			// characters within that range fail too.
			if (c >= '\u0100') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Given a raw image data of the icon and the base installation directory,
	 * prepare the icon file for use in the Add/Remove registration.
	 * 
	 * @param iconData
	 * @param baseDir
	 * @return the file resource of the newly created icon file
	 * @throws IOException
	 */
	private File createIcon(byte[] iconData, File baseDir) throws IOException {
		String ext = null;
		// Every platform other than Windows and Linux, including null icon data, gets the ".icns"
		// extension.
		if (iconData != null && getPlatformString().equals("windows"))
			ext = ".ico";
		else if (iconData != null && getPlatformString().equals("linux"))
			ext = ".xpm";
		else
			ext = ".icns";

		// For example, a CRC of 123456789 on 4286 bytes gives "123456789-4286.ico" on Windows.
		// Identical icon data always maps to the same file name, and that file is overwritten.
		String filename = getIconChecksum(iconData) + ext;
		File destFile = new File(getShortcutsDirectory(baseDir), filename);
		FileOutputStream fos = new FileOutputStream(destFile);
		try {
			fos.write(iconData);
		} finally {
			fos.close();
		}
		return destFile;
	}

	/**
	 * Replaces the JVM setting within the uninstaller launcher,
	 * 
	 * @param iniFile
	 *            the INI file we are going to update
	 * @param jvmExecutable
	 *            the JVM executable
	 * @return <code>IStaus</code> indicating success or reason for failure
	 */
	private IStatus updateLauncherIniSettings(File iniFile, File jvmExecutable) {
		if (!iniFile.exists())
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
					iniFile.getAbsolutePath() + " does not exist.");

		File newIniFile = new File(iniFile.getAbsolutePath() + ".new");
		try {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(iniFile));
			// Peeks at the first five bytes for an "#ansi" or "#utf8" marker, then rewinds so the
			// reader still sees the whole file, marker line included. With no marker, the platform
			// default charset is used.
			in.mark(100);
			byte[] buf = new byte[5];
			int n = Math.max(in.read(buf), 0);
			in.reset();
			String charset = null;
			if ("#ansi".equals(new String(buf, 0, n,
					"ISO-8859-1")))
				charset = "ISO-8859-1";
			else if ("#utf8".equals(new String(buf, 0, n,
					"UTF-8")))
				charset = "UTF-8";

			BufferedReader reader = null;
			if (charset == null) {
				reader = new BufferedReader(new InputStreamReader(in));
			} else {
				reader = new BufferedReader(new InputStreamReader(in, charset));
			}
			try {
				PrintWriter writer = null;
				// The output is always written with a fresh marker line, and its charset is chosen
				// by platform and property, not by the charset the input was read with.
				if (Platform.OS_WIN32.equals(Platform.getOS())
						&& DelegatingPropertyService.getInstance()
								.getBooleanProperty(
										"com.privavik.pulse.common.enable.i18n.eclipse.exe.support",
										true)) {
					writer = new PrintWriter(newIniFile, "UTF-8");
					writer.println("#utf8 (do not remove)");
				} else {
					writer = new PrintWriter(newIniFile, "ISO-8859-1");
					writer.println("#ansi (do not remove)");
				}
				try {
					String line;
					boolean addSmallFonts = Platform.OS_MACOSX
							.equals(Platform.getOS());

					boolean hadvmargs = false, hadvm = false;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() == 0)
							continue; // skip blank lines

						// An existing -vm line only stops the trailing append after the loop. A
						// -vm pair is still inserted before -vmargs whenever a JVM was resolved.
						if (line.equals("-vm")) {
							hadvm = true; // if one vm present do not insert new
						}

						// insert vm into literal -vmargs
						if (line.equals("-vmargs")) {
							if (jvmExecutable != null) {
								// we have a new JVM to specify
								writer.println("-vm");
								writer.println(jvmExecutable.getAbsolutePath());
								hadvm = true;
							}
							hadvmargs = true;
						}

						// don't insert small fonts if they're already there
						if (line.equals("-Dorg.eclipse.swt.internal.carbon.smallFonts"))
							addSmallFonts = false;

						writer.println(line);
					}
					// Files without a -vmargs line get the -vm pair at the end instead. Nothing is
					// written when no JVM was resolved.
					if (!hadvm) {
						if (jvmExecutable != null) {
							writer.println("-vm");
							writer.println(jvmExecutable.getAbsolutePath());
						}
					}
					// Small fonts are added only on macOS, and only when the option was not
					// already present. If -vmargs is missing it is opened first, so the flag lands
					// among the VM arguments.
					if (addSmallFonts) {
						if (!hadvmargs) {
							writer.println("-vmargs");
							hadvmargs = true;
						}
						writer.println("-Dorg.eclipse.swt.internal.carbon.smallFonts");
					}

					// The user.home override is appended last. hadvmargs keeps -vmargs from being
					// written twice when the small-fonts step already opened it.
					if (System
							.getProperty("com.privavik.override.user.home") != null) {
						if (!hadvmargs) {
							writer.println("-vmargs");
						}
						writer.println("-Duser.home="
								+ System.getProperty("com.privavik.override.user.home"));
					}
				} finally {
					writer.close();
				}
				if (writer.checkError()) {
					throw new IOException("Could not write " + newIniFile.getAbsolutePath());
				}
			} finally {
				reader.close();
			}

			// replace the previous file with our new version
			iniFile.delete();
			SafeFileUtil.safeRename(newIniFile, iniFile);
		} catch (IOException ioe) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
					"Error reading " + iniFile.getAbsolutePath(), ioe);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Get the checksum for the given icon
	 * 
	 * @param data
	 * @return the CRC32 value and the data length
	 */
	private String getIconChecksum(byte[] data) {
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		return crc32.getValue() + "-" + data.length;
	}

	/**
	 * Get the shortcuts directory for the uninstaller.
	 */
	private File getShortcutsDirectory(File baseDir) {
		File shortcutsDir = new File(baseDir,
				"configuration/com.privavik.pulse.installer.shortcuts");
		// The directory is created on first use so the icon file can be written into it.
		if (!shortcutsDir.exists()) {
			shortcutsDir.mkdirs();
		}
		return shortcutsDir;
	}

	/**
	 * Get the platform string for the current OS.
	 * 
	 * @return the platform string
	 */
	private String getPlatformString() {
		// Returns null for any OS other than Windows, macOS and Linux.
		String osname = Platform.getOS();
		if (osname.equals(Platform.OS_WIN32)) {
			return "windows";
		}
		if (osname.equals(Platform.OS_MACOSX)) {
			return "macosx";
		}
		if (osname.equals(Platform.OS_LINUX)) {
			return "linux";
		}
		return null;
	}

	/**
	 * Customizes the uninstaller with properties block
	 * 
	 * @param propertiesFile
	 */
	private IStatus setUninstallerProperties(File propertiesFile,
			IProfile profile) {
		Properties properties = new SortedProperties();
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(
					propertiesFile));
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ioe) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline", propertiesFile
					+ " does not exist.", ioe);
		}

		// setup a few default properties
		properties.remove("pulse.artifact.bin.path");
		properties.remove("pulse.artifact.bin.offset");
		// The settings directory is given relative to the configuration folder and points at the
		// "settings" directory copied next to it.
		properties.setProperty("pulse.settings.directory", "../settings");
		properties.setProperty(
				"com.privavik.pulse.install.override.primary.sequence",
				uninstaller.getSequence());
		properties.setProperty("com.privavik.pulse.installed.profile",
				profile.getProfileId());
		properties.setProperty("com.privavik.pulse.installed.blueprint",
				p2Context.getBlueprintForProfile().getPrimaryID());
		properties
				.setProperty("com.privavik.pulse.client.basedir.location.override",
						PulseClientPaths.getInstance().getBaseDirectory()
								.getAbsolutePath());

		// track the location of the actual install directory
		String installLocation = profile
				.getProperty(IProfile.PROP_INSTALL_FOLDER);
		properties.setProperty(
				"com.privavik.pulse.profile.install.directory",
				installLocation);

		// track the product name
		String productName = configurationContext.get(TextKey
				.resolve("%product.name"));
		properties.setProperty("pulse.installer.product.name", productName);

		// and make sure we track the version numbers that were installed
		String publicVersion = configurationContext.get(TextKey
				.resolve("%public.version"));
		properties.setProperty("pulse.installer.public.version", publicVersion);

		String internalVersion = configurationContext.get(TextKey
				.resolve("%internal.version"));
		properties.setProperty("pulse.installer.internal.version",
				internalVersion);

		// and write everything back out
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(
					propertiesFile));
			try {
				properties.store(out,
						"Generated by Pulse at " + new Date());
			} finally {
				out.close();
			}
		} catch (IOException ioe) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.processor.offline",
					"Could not save changes to " + propertiesFile, ioe);
		}

		return Status.OK_STATUS;
	}

	/**
	 * Get the path for the installer instance executable in the current
	 * installer. Data sources have normalized paths for each platform.
	 */
	private String getExeDataLocation() {
		// Returns null on an operating system other than Linux, macOS or Windows. macOS always
		// uses the x86_64 package, whatever the architecture.
		String location = null;
		if (Platform.OS_LINUX.equals(Platform.getOS())) {
			if ("x86".equals(getUninstallerArch()))
				location = "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.gtk.linux.x86_1.0.0";
			else
				location = "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.gtk.linux.x86_64_1.0.0";
		} else if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			location = "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.cocoa.macosx.x86_64_1.0.0";
		} else if (Platform.OS_WIN32.equals(Platform.getOS())) {
			if ("x86".equals(getUninstallerArch()))
				location = "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.win32.win32.x86_1.0.0";
			else
				location = "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.win32.win32.x86_64_1.0.0";
		}
		return location;
	}

	/**
	 * Get the location of the uninstaller INI file that needs to be customized
	 * during installation.
	 * 
	 * @return the location of installer data to retrieve
	 */
	private String getIniFileLocation() {
		// With single-architecture set to "true", the name is "<base>.ini" on every platform.
		// Otherwise Linux and Windows pick, for example, "pulse-one-64.ini" or "pulse-one-32.ini",
		// and an unknown OS yields null.
		String baseName = System.getProperty(
				"oneinstall.executable.base.name", "pulse-one");
		boolean singleArch = "true".equals(System
				.getProperty("oneinstall.executable.single.architecture"));
		if (singleArch)
			return baseName + ".ini";

		String location = null;
		if (Platform.OS_LINUX.equals(Platform.getOS())) {
			if ("x86".equals(getUninstallerArch()))
				location = baseName + "-32.ini";
			else
				location = baseName + "-64.ini";
		} else if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			location = baseName + ".ini";
		} else if (Platform.OS_WIN32.equals(Platform.getOS())) {
			if ("x86".equals(getUninstallerArch()))
				location = baseName + "-32.ini";
			else
				location = baseName + "-64.ini";
		}
		return location;
	}

	/**
	 * Get the process architecture for the uninstaller executable. We try to
	 * base it on the architecture of the bundled JRE, if available, and fall
	 * back on the current platform's value if not available.
	 * 
	 * @return the OS architecture
	 */
	private String getUninstallerArch() {
		// The bundled JRE's architecture takes precedence, so a 32-bit JRE on a 64-bit OS selects
		// the x86 executable and INI.
		return installerInstance.getBundledJreArch() != null ? installerInstance
				.getBundledJreArch() : Platform.getOSArch();
	}

	/**
	 * Get the base installation directory for the uninstaller.
	 * 
	 * @param profile
	 *            the profile being installed
	 * @return the base installation directory of the uninstaller contents
	 */
	private File createUninstallerBaseDir(IProfile profile, SubMonitor monitor) {
		// Returns null when the profile has no install folder. Nothing is then registered for
		// undo.
		String installLocation = profile
				.getProperty(IProfile.PROP_INSTALL_FOLDER);
		if (installLocation == null || installLocation.length() == 0)
			return null;
		File uninstallerBaseDir = new File(installLocation, "Uninstaller");
		// An existing directory is snapshotted so a failed install can restore it. A new one is
		// registered for deletion before it is created.
		if (uninstallerBaseDir.exists()) {
			// already there, need to restore later if install fails
			undoInstallContext.addDirectoryToRestore(uninstallerBaseDir,
					monitor.newChild(1));
		} else {
			// not there, remove if install fails
			undoInstallContext.addFileToDelete(uninstallerBaseDir);
			uninstallerBaseDir.mkdirs();
			monitor.worked(1);
		}
		return uninstallerBaseDir;
	}

	/**
	 * <code>IUndoRunnable</code> that removes the Add/Remove definition for
	 * itself
	 */
	private static class AddRemoveDeleteUndoRunnable implements IUndoRunnable {

		private String blueprintKey;

		/**
		 * Default constructor.
		 * 
		 * @param blueprintKey
		 */
		public AddRemoveDeleteUndoRunnable(String blueprintKey) {
			this.blueprintKey = blueprintKey;
		}

		@Override
		public int getWorkEstimate() {
			return 1;
		}

		@Override
		public IStatus run(IProgressMonitor monitor) {
			// Removes whatever registration exists under this profile's key.
			return ShortcutServices.getDefault().unregisterAddRemove(
					blueprintKey);
		}

		@Override
		public void cleanup(IProgressMonitor monitor) {
		}

	}

	/**
	 * <code>IUndoRunnable</code> that restores a previous definition
	 */
	private static class AddRemoveRestoreUndoRunnable implements IUndoRunnable {

		private AddRemoveDefinition definition;

		/**
		 * @param definition
		 */
		public AddRemoveRestoreUndoRunnable(AddRemoveDefinition definition) {
			this.definition = definition;
		}

		@Override
		public int getWorkEstimate() {
			return 1;
		}

		@Override
		public IStatus run(IProgressMonitor monitor) {
			// Writes back the definition that was read before this install replaced it.
			return ShortcutServices.getDefault()
					.registerAddRemove(definition);
		}

		@Override
		public void cleanup(IProgressMonitor monitor) {
		}

	}

}
