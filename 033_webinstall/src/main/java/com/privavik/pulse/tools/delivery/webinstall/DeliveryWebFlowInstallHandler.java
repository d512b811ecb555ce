/*
 * Runs a web-launched install flow for one package. start() reads the package GUID from the applet
 * and looks for an existing installation in the user's .deliverycenter.installs properties file.
 * If one is found, it asks the user and launches it; otherwise it downloads, prepares and runs a
 * platform-specific installer. File and system access goes through PrivilegedServices, and native
 * commands run under ProcessMonitor, whose recorded Throwable is checked after each wait. A
 * volatile running flag, set by start() and cleared by stop() or when start() exits, is polled by
 * checkRunning() between steps, so a stop becomes an InterruptedException. The downloaded archive,
 * launch command and install-directory lookup are kept in fields, so a later start() on the same
 * handler reuses them instead of repeating the work.
 */
package com.privavik.pulse.tools.delivery.webinstall;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class DeliveryWebFlowInstallHandler {

	/**
	 * Platform keys returned by getOS(); the matching key is also sent as the os query parameter
	 * of the download URL and selects the installer suffix.
	 */
	private static final String WINDOWS = "windows"; //$NON-NLS-1$

	private static final String MACOSX = "macosx"; //$NON-NLS-1$

	private static final String LINUX = "linux"; //$NON-NLS-1$

	/**
	 * Source of the request parameters (GUID, version, web service) and of the browser used for
	 * all messages.
	 */
	private final DeliveryWebFlowApplet applet;

	/**
	 * Volatile so a stop() from another thread is seen by the next checkRunning() in the install
	 * thread.
	 */
	private volatile boolean running = false;

	private DeliveryWebFlowBrowser browser;

	/**
	 * One-element cache of the install-directory lookup: a null array means not looked up yet, and
	 * a null element means it was looked up and the package is not installed.
	 */
	private File[] installDirectory;

	/**
	 * Set once by a successful download; while non-null, a later installPackage() skips the
	 * download.
	 */
	private File installerArchive;

	/**
	 * Raw list of command words for ProcessMonitor; it stays null until conditionInstaller()
	 * succeeds, after which it is reused.
	 */
	private List launchCommand;

	/**
	 * Working directory for launchCommand, set by conditionInstaller() or the macOS helpers at the
	 * same time as the command.
	 */
	private File commandWorkingDirectory;
	
	/**
	 * Extension with its dot, taken from the Content-Disposition file name, for example ".dmg"; it
	 * stays null when the server sends no file name.
	 */
	private String downloadFileExtension;

	public DeliveryWebFlowInstallHandler(final DeliveryWebFlowApplet applet) {
		this.applet = applet;
		browser = applet.getBrowser();
	}

	/**
	 * Clears the flag first, so any thread woken by notifyAll() sees running as false and its next
	 * checkRunning() throws.
	 */
	public void stop() {
		running = false;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Start the installation of the given package, first checking if the
	 * package has been installed, yet.
	 * 
	 * @throws UnrecoverableWebFlowException
	 * @throws InterruptedException
	 */
	public void start() throws InterruptedException,
			UnrecoverableWebFlowException {
		// This must be set before any checkRunning() below, or the first check would throw
		// immediately.
		running = true;
		try {
			final String packageGuid = new DeliveryWebFlowParameter.PackageGUID().getValue(applet);
			browser.info("Installing " + packageGuid); //$NON-NLS-1$
			// A null directory means no usable earlier installation, so the flow falls through to
			// installing.
			final File installDirectory = getInstallDirectory(packageGuid);
			if (installDirectory != null) {
				launchPackage(packageGuid, installDirectory);
			} else {
				installPackage(packageGuid);
			}
		} finally {
			// The flag is cleared on every exit path, so later checks after start() returns always
			// throw until start() is called again.
			running = false;
		}
	}

	/**
	 * Launch a previous installation.
	 * @param packageGuid
	 * @throws UnrecoverableWebFlowException
	 * @throws InterruptedException 
	 */
	private void launchPackage(final String packageGuid,
			final File installDirectory)
			throws InterruptedException, UnrecoverableWebFlowException {
		browser.info("Found previous installation of " + packageGuid + " at " + installDirectory); //$NON-NLS-1$ //$NON-NLS-2$
		
		// A stop requested before the prompt ends the flow here, so the user is not asked.
		checkRunning();
		final DeliveryWebFlowApplet.UserResponse response = browser.askLaunch();
		if( DeliveryWebFlowApplet.UserResponse.LAUNCH == response) {
			browser.info("Launching " + packageGuid); //$NON-NLS-1$
			launchPackage(installDirectory, packageGuid);
		} else {
			browser.info("User declined launch of " + packageGuid); //$NON-NLS-1$
			browser.finished();
		}
	}

	/**
	 * Install the given package.
	 * @param packageGuid 
	 * @throws UnrecoverableWebFlowException
	 * @throws InterruptedException 
	 */
	private void installPackage(final String packageGuid) throws InterruptedException,
			UnrecoverableWebFlowException {
		// The monitor has 1000 units: 800 go to the download and 100 to conditioning, and done()
		// below fills the rest before the installer runs.
		final ProgressMonitor monitor = new BrowserProgressMonitor(browser, 1000);

		browser.info("Installing " + packageGuid); //$NON-NLS-1$

		// The cached archive from an earlier run is reused; only a null field triggers a new
		// download.
		if (installerArchive == null) {
			installerArchive = downloadInstaller(monitor.newChild(800));
		} else {
			browser.info("Existing installer archive at " + installerArchive); //$NON-NLS-1$
		}

		if (launchCommand == null) {
		
			try {
				// Any failure while extracting, mounting or running chmod is turned into one
				// unrecoverable error that names the archive.
				launchCommand = conditionInstaller(monitor.newChild(100));
			} catch (Exception e) {
				throw new UnrecoverableWebFlowException(
						"Could not condition " + installerArchive //$NON-NLS-1$
								+ " for execution", e); //$NON-NLS-1$
			}
			browser.info("Using launch command `" + launchCommand + "`"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			browser.info("Existing launch command `" + launchCommand + "`"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try {
			// This is the last stop point before a native process is started.
			checkRunning();
			final ProcessMonitor processMonitor = ProcessMonitor
					.launchAndMonitor(launchCommand, commandWorkingDirectory, browser);
			// Progress is completed before the browser is switched to its installer-running state.
			monitor.done();
			browser.indicateInstallerRunning();
			waitForLaunchedProcess(processMonitor);
		} catch (final PrivilegedActionException e) {
			throw new UnrecoverableWebFlowException("Could not launch " //$NON-NLS-1$
					+ launchCommand, e);
		}
	}

	/**
	 * Possibly extract the installer archive and set executable right etc.
	 * 
	 * @return the command to launch the conditioned installer.
	 */
	private List conditionInstaller(ProgressMonitor monitor)
			throws PrivilegedActionException, IOException,
			InterruptedException, UnrecoverableWebFlowException {
		// Three units are declared, but only the Linux branch reports one; the finally block's
		// done() fills up the rest on every path.
		monitor.start(3);
		try {
// The macOS branches return their own command and working directory, and the finally block still
// runs monitor.done() for them.
if (MACOSX.equals(getOS())) {
	// A missing extension (null) is not ".dmg", so a download without a file name takes the tar
	// path.
	if (".dmg".equals(downloadFileExtension)) {
	browser.info("signed installer");
	return osxCommandForDMGInstaller(monitor);
	} else {
	browser.info("not signed");
	return osxCommandForTGZInstaller(monitor);
	}
}
			else if (LINUX.equals(getOS())) {
				monitor.worked(1);
				setExecutable(installerArchive);
			}
		} finally {
			monitor.done();
		}

		try { 
			// On Windows and Linux the command is just the archive's absolute path, run from the
			// folder that holds it.
			commandWorkingDirectory = PrivilegedServices.fileGetParentFile(installerArchive);
			return Collections.singletonList(PrivilegedServices
					.fileGetAbsolutePath(installerArchive));
		} catch (PrivilegedActionException e) {
			throw new UnrecoverableWebFlowException("Could not determine " //$NON-NLS-1$
					+ "launch command; failed to get absolute path of " //$NON-NLS-1$
					+ installerArchive , e);
		}
	}

	/**
	 * Mounts the disk image with hdiutil at /Volumes/<guid>, waits for the mount command to end,
	 * then builds a command that runs the bundle's Contents/MacOS/standard-install binary
	 * directly. A failure at any step is wrapped in one unrecoverable error.
	 */
	private List osxCommandForDMGInstaller(final ProgressMonitor monitor) throws UnrecoverableWebFlowException {
		try {
			final String packageGuid = new DeliveryWebFlowParameter.PackageGUID().getValue(applet);

			final List keepOpenCommand = new ArrayList();
			keepOpenCommand.add("/usr/bin/hdiutil");
			keepOpenCommand.add("attach");
			keepOpenCommand.add("-mountpoint");
			// The mount point is named after the GUID, so the same path can be rebuilt below to
			// find the mounted volume.
			keepOpenCommand.add("/Volumes/" + packageGuid);
			keepOpenCommand.add("-noverify");
			keepOpenCommand.add(PrivilegedServices.fileGetAbsolutePath(installerArchive));

			browser.info("mounting");

			File dir = PrivilegedServices.fileGetParentFile(installerArchive);

			ProcessMonitor keepOpenProcessMonitor = ProcessMonitor.launchAndMonitor(keepOpenCommand, dir, browser);

			keepOpenProcessMonitor.waitForProcessTermination();
			// The monitor's recorded Throwable is the only failure signal checked, and a non-null
			// value aborts before the volume is read.
			Throwable t = keepOpenProcessMonitor.getThrowable();
			if (t != null) {
				browser.info("Can not mount dmg");
				throw new UnrecoverableWebFlowException("Can not mount dmg", t);
			}

			browser.info("Opening mounted app");

			// This local names the mount point and hides the field of the same name for the rest
			// of the block.
			final File installerArchive = PrivilegedServices.fileNewFile("/Volumes/" + packageGuid);
			if (!PrivilegedServices.fileIsDirectory(installerArchive)) {
				// When the mount point is not a directory, the method returns null instead of a
				// command.
				return null;
			}
			final File executableFile = new File(getAppDirectory(installerArchive), "Contents/MacOS/standard-install");
			final List launchCommand = new ArrayList();
			launchCommand.add(PrivilegedServices.fileGetAbsolutePath(executableFile));
			// The binary is run with the archive's folder as its working directory, not the
			// mounted volume.
			commandWorkingDirectory = dir;
			return launchCommand;
		} catch (Exception e) {
			throw new UnrecoverableWebFlowException("Can not execute signed installer", e);
		}
	}

	private List osxCommandForTGZInstaller(final ProgressMonitor monitor) throws PrivilegedActionException, IOException, UnrecoverableWebFlowException, InterruptedException {
		final String archiveName = installerArchive.getName();
		// The directory name is the archive name without its last extension: "abc_installer.tgz"
		// gives "abc_installer", next to the archive.
		final String targetName = archiveName.substring(0,
				archiveName.lastIndexOf('.'));
		final File targetDirectory = PrivilegedServices.fileNewFile(installerArchive.getParentFile(),
				targetName);
		// A folder left by an earlier extraction is removed first. If deleteAll() reports false,
		// the install stops, and deleteAll() can also throw on a file it cannot delete.
		if (PrivilegedServices.fileIsDirectory(targetDirectory)
				&& !deleteAll(targetDirectory, monitor.newChild(1))) {
			throw new UnrecoverableWebFlowException(
					"Could not clean up after a previous install",
					new IOException(
							"The extraction target directory still exists, " //$NON-NLS-1$
									+ targetDirectory));
		}
		targetDirectory.mkdirs();
		// tar runs with the target as its working directory, so the archive's entries land inside
		// it.
		extractTgz(installerArchive, targetDirectory);
		File executableFile = null;
		try {
			// The archive is expected to hold one top-level entry with a *.app bundle directly
			// inside it.
			final File appDirectory = getAppDirectory(getSingularSubDirectory(targetDirectory));
			final List launchCommand = new ArrayList();
			// The bundle is started through /usr/bin/open with the bundle itself as the working
			// directory.
			launchCommand.add("/usr/bin/open");
			launchCommand.add(PrivilegedServices.fileGetAbsolutePath(appDirectory));
			commandWorkingDirectory = appDirectory;
			return launchCommand;
		} catch (Exception e) {
			throw new UnrecoverableWebFlowException(
					"Did not find an installer executable at " + executableFile, e);
		}
	}

	/**
	 * Returns the first entry, in listFiles order, whose name ends in ".app" in any letter case.
	 * An empty or unreadable directory and a directory without a match both throw IOException.
	 */
	private File getAppDirectory(final File sourceDirectory)
			throws PrivilegedActionException, IOException {
		final File[] children = PrivilegedServices
				.fileListFiles(sourceDirectory);
		if (children == null || children.length == 0) {
			throw new IOException("The directory " + sourceDirectory
					+ " must have children.");
		}

		for (int i = 0; i < children.length; i++) {
			final File child = children[i];
			if (child.getName().toLowerCase().endsWith(".app")) {
				return child;
			}
		}

		throw new IOException("Could not find a *.app directory in "
				+ sourceDirectory + ".");
	}

	/**
	 * Only the number of entries is checked, so the single entry is returned whether or not it is
	 * a directory.
	 */
	private File getSingularSubDirectory(final File sourceDirectory)
			throws IOException, PrivilegedActionException {
		final File[] children = PrivilegedServices
				.fileListFiles(sourceDirectory);
		if (children == null || children.length != 1) {
			throw new IOException("The directory " + sourceDirectory
					+ " must have exactly one sub-directory.");
		}
		return children[0];
	}

	private void extractTgz(File sourceFile, File targetDirectory)
			throws PrivilegedActionException, InterruptedException,
			UnrecoverableWebFlowException {
		// On Windows this returns without extracting anything.
		if (WINDOWS.equals(getOS())) {
			return;
		}
		final List command = new ArrayList();
		command.add("tar"); //$NON-NLS-1$
		command.add("-xzf"); //$NON-NLS-1$
		command.add(PrivilegedServices.fileGetAbsolutePath(sourceFile));
		final ProcessMonitor processMonitor = ProcessMonitor
				.launchAndMonitor(command, targetDirectory, browser);
		// Extraction must finish before the caller lists the target directory, so this waits for
		// tar to end.
		processMonitor.waitForProcessTermination();
		final Throwable t = processMonitor.getThrowable();
		if (t != null) {
			throw new UnrecoverableWebFlowException("Could not extract archive " //$NON-NLS-1$
					+ sourceFile + " into " + targetDirectory, t); //$NON-NLS-1$
		}
	}

	/**
	 * Deletes depth-first and gives the monitor one unit per entry plus one for the directory. A
	 * child directory gets its own sub-monitor, and the first failed deletion throws IOException.
	 * When listFiles returns null or nothing, only the directory itself is deleted.
	 */
	private boolean deleteAll(File directory, final ProgressMonitor monitor)
			throws PrivilegedActionException, IOException {
		final File[] files = PrivilegedServices.fileListFiles(directory);
		try {
			if (files != null && files.length > 0) {
				monitor.start(files.length + 1);
				for (int i = 0; i < files.length; i++) {
					final File file = files[i];
					final boolean ok;
					if (PrivilegedServices.fileIsDirectory(file)) {
						ok = deleteAll(file, monitor.newChild(1));
					} else {
						ok = PrivilegedServices.fileDelete(file);
					}
					if (!ok) {
						throw new IOException("Could not delete " + file); //$NON-NLS-1$
					}
				}
			} else {
				monitor.start(1);
			}
			// The result is whether the now-empty directory itself could be removed.
			return PrivilegedServices.fileDelete(directory);
		} finally {
			monitor.done();
		}
	}

	private void setExecutable(File resource) throws PrivilegedActionException,
			IOException, InterruptedException, UnrecoverableWebFlowException {
		if (WINDOWS.equals(getOS())) {
			return;
		}
		// set 0755 on unix machines
		final List command = new ArrayList();
		command.add("chmod"); //$NON-NLS-1$
		// 0755 & 07777 stays 0755, which is written in base 8 as the string "755" for chmod.
		command.add(Long.toString(0755L & 07777L, 8));
		command.add(PrivilegedServices.fileGetAbsolutePath(resource));
		final ProcessMonitor processMonitor = ProcessMonitor
				.launchAndMonitor(command, resource.getParentFile(), browser);
		processMonitor.waitForProcessTermination();
		final Throwable t = processMonitor.getThrowable();
		if (t != null) {
			throw new UnrecoverableWebFlowException("Could not set " //$NON-NLS-1$
					+ resource + " as executable", t); //$NON-NLS-1$
		}
	}

	private void waitForLaunchedProcess(
			final ProcessMonitor processMonitor)
			throws InterruptedException, UnrecoverableWebFlowException {

		// After the wait, only an error recorded by the monitor stops the flow; otherwise the
		// browser is told the flow has finished.
		processMonitor.waitForProcessTermination(10000L);
		final Throwable t = processMonitor.getThrowable();
		if (t != null) {
			throw new UnrecoverableWebFlowException(
					"The native process encountered an error `" //$NON-NLS-1$
							+ processMonitor.getCommand() + "`", t); //$NON-NLS-1$
		}
		browser.finished();
	}

	/**
	 * Download the package that represents the given feature and translate it
	 * to the local file system.
	 * @param monitor 
	 */
	private File downloadInstaller(ProgressMonitor monitor) throws InterruptedException, UnrecoverableWebFlowException {
		// Resolves the parameters, OS key, URL and temp target in turn, with a stop check before
		// each stage, then downloads with up to three attempts.
		checkRunning();
		// Read parameters.
		final String webInstallerWS = new DeliveryWebFlowParameter.WebInstallerWS().getValue(applet);
		final String packageGuid = new DeliveryWebFlowParameter.PackageGUID().getValue(applet);
		final String packageVersion = new DeliveryWebFlowParameter.PackageVersion().getValue(applet);

		String osType;
		try {
			osType = getOS();
		} catch (IllegalStateException e1) {
			throw new UnrecoverableWebFlowException(
					"Unable to determine host OS machine.", e1);
		}

		// Compose URL.
		URL url = null;
		try {
			// With web service S, guid abc, OS key linux and version 1.0, the URL is
			// S/?guid=abc&os=linux&version=1.0.
			url = new URL(webInstallerWS + "/?guid=" + packageGuid + "&os=" //$NON-NLS-1$ //$NON-NLS-2$
					+ osType + "&version=" + packageVersion); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw new UnrecoverableWebFlowException(
					"Could not determine the download URL.", e); //$NON-NLS-1$
		}

		// Compose a local file.
		checkRunning();
		String tempPath;
		try {
			tempPath = PrivilegedServices.systemGetProperty("java.io.tmpdir"); //$NON-NLS-1$
		} catch (PrivilegedActionException e1) {
			throw new UnrecoverableWebFlowException(
					"Could not determine the local system's temp path.", e1); //$NON-NLS-1$
		}

		// A null, empty or whitespace-only temp path is rejected before any file is created.
		if (!hasContents(tempPath)) {
			throw new UnrecoverableWebFlowException(
					"Unable to determine temp path", //$NON-NLS-1$
					new IllegalArgumentException("Temp path is empty or null")); //$NON-NLS-1$
		}

		checkRunning();
		File localInstaller;
		try {
			final File targetDirectory = PrivilegedServices.fileNewFile(tempPath);
			if (!PrivilegedServices.fileIsDirectory(targetDirectory)) {
				PrivilegedServices.fileMkdirs(targetDirectory);
			}

			// The target file is named <guid>_<suffix>, so guid abc on Windows gives
			// abc_installer.exe in the temp folder.
			localInstaller = PrivilegedServices.fileNewFile(targetDirectory,
					packageGuid + "_" + getInstallerSuffix()); //$NON-NLS-1$
		} catch (PrivilegedActionException e) {
			throw new UnrecoverableWebFlowException(
					"Unable to create a file at " + tempPath + "/" //$NON-NLS-1$ //$NON-NLS-2$
							+ packageGuid + "_" //$NON-NLS-1$
							+ getInstallerSuffix(), e);
		}

		checkRunning();
		browser.info("Downloading from " + url); //$NON-NLS-1$
		// The units match the three attempts: 122089, then 122089/11 = 11099, then 11099/11 =
		// 1009, which add up to 134197.
		monitor.start(134197);
		int maxMillis = 122089;
		try {
			for (int retry = 0; retry < 3; retry++) {
				try {
					return performDownload(url, localInstaller, monitor
							.newChild(maxMillis));
				} catch (final RecoverableWebFlowException e) {
					// Only a recoverable failure is retried, after a 5-second sleep. The third
					// failure is rethrown as unrecoverable with the same message and cause.
					if (retry + 1 < 3) {
						Thread.sleep(5000);
						maxMillis /= 11;
					} else {
						throw new UnrecoverableWebFlowException(
								e.getMessage(), e.getCause());
					}
				}
			}
		} finally {
			monitor.done();
		}
		throw new UnrecoverableWebFlowException(
				"Could not download the installer after three attempts", //$NON-NLS-1$
				new IllegalStateException("Installer could not be downloaded.")); //$NON-NLS-1$
	}

	/**
	 * Maps the OS key to the file-name suffix; any other key throws.
	 */
	private String getInstallerSuffix() throws UnrecoverableWebFlowException {
		final String osType = getOS();

		if (WINDOWS.equals(osType)) {
			return "installer.exe"; //$NON-NLS-1$
		}
		if (LINUX.equals(osType)) {
			return "installer";//$NON-NLS-1$
		}
		if (MACOSX.equals(osType)) {
			return "installer.tgz";//$NON-NLS-1$
		}

		throw new UnrecoverableWebFlowException(
				"Could not determine the installer suffix for " + osType, //$NON-NLS-1$
				new IllegalStateException("Unsupported OS " + osType)); //$NON-NLS-1$
	}

	/**
	 * Read from <code>url</code> and write to <code>targetFile</code>
	 * @param monitor 
	 * 
	 * @param url
	 * @param targetFile
	 * @throws InterruptedException 
	 * @throws RecoverableWebFlowException 
	 */
	private File performDownload(final URL url, final File targetFile, ProgressMonitor monitor)
			throws InterruptedException, RecoverableWebFlowException {
		// Opens the connection, copies the body to the target file, checks the byte count, then
		// reads the server's file name. Every I/O failure becomes recoverable, so the caller can
		// retry.
		HttpURLConnection connection = null;
		try {
			try {
				checkRunning();
				connection = PrivilegedServices
						.urlOpenConnection(url);
			} catch (PrivilegedActionException e) {
				throw new RecoverableWebFlowException(
						"Could not open a connection to " + url, e); //$NON-NLS-1$
			}

			// A missing (-1) or zero content length is treated as a recoverable outage, so the
			// caller retries.
			final int size = connection.getContentLength();
			if (size <= 0) {
				throw new RecoverableWebFlowException(
						"Server is unavailable", new IllegalStateException( //$NON-NLS-1$
								"Could not read the content length from " + url)); //$NON-NLS-1$
			}
			browser.info("About to download " + size + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
			// One monitor unit per byte, and each read reports its count.
			monitor.start(size);

			OutputStream out = null;
			try {
				try {
					checkRunning();
					out = new BufferedOutputStream(
							PrivilegedServices.newFileOutputStream(targetFile));
				} catch (PrivilegedActionException e) {
					throw new RecoverableWebFlowException("Could not open " //$NON-NLS-1$
							+ targetFile + " for writing", e); //$NON-NLS-1$
				}
				// The body is copied in 8 KB chunks until read() returns -1.
				final byte[] buffer = new byte[8192];
				final InputStream in = connection.getInputStream();
				try {
					int count;
					int total = 0;
					while ((count = in.read(buffer)) >= 0) {
						out.write(buffer, 0, count);
						total += count;
						monitor.worked(count);
					}
					browser.info("Downloaded " + total + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
					// A short or long body fails the attempt, even though the bytes have already
					// been written to the file.
					if (total != size) {
						throw new RecoverableWebFlowException(
								"Installer file is not the correct length.", //$NON-NLS-1$
								new IOException("Installer file " //$NON-NLS-1$
										+ targetFile
										+ " is " //$NON-NLS-1$
										+ total
										+ " but should be " //$NON-NLS-1$
										+ size
										+ " bytes.")); //$NON-NLS-1$
					}
				} finally {
					// The input stream is closed before the output stream, because the output is
					// closed in the enclosing finally block.
					in.close();
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}

			final String head = "Content-Disposition";
			final String contentDisposition = connection.getHeaderField(head);
			browser.info("Content disposition value: "+contentDisposition);
			// For the header attachment; filename="pkg.dmg", the rest after filename= is
			// "pkg.dmg", and stripping the quotes gives pkg.dmg with extension ".dmg".
			String seek = "filename=";
			if (contentDisposition != null
					&& contentDisposition.indexOf(seek) != -1) {
				// drop the surrounding quotes, if any
				int start = contentDisposition.indexOf(seek);
				start += seek.length();
				int end = contentDisposition.length();
				String fileName = contentDisposition.substring(start, end).trim();
				// The length check keeps a lone quote character from being stripped.
				if (fileName.length() > 1 && fileName.startsWith("\"") && fileName.endsWith("\"")) {
					fileName = fileName.substring(1, fileName.length() - 1);
				}
				browser.info("File Name = "+fileName);
				int extensionStart = fileName.lastIndexOf(".");
				int extensionEnd = fileName.length();
				// A name without a dot leaves any earlier extension unchanged.
				if (extensionStart >= 0) {
					downloadFileExtension = fileName.substring(extensionStart, extensionEnd);
				}
				browser.info("File extension: "+downloadFileExtension);
			}
		} catch (IOException ioe) {
			throw new RecoverableWebFlowException(
					"Could not read from the URL connection", ioe); //$NON-NLS-1$
		} finally {
			// The connection is released and the monitor completed on success and on every
			// failure.
			if (connection != null)
				connection.disconnect();
			monitor.done();
		}

		browser.info("Saved installer to " + targetFile); //$NON-NLS-1$
		return targetFile;
	}

	/**
	 * Launch a previous installation.
	 * 
	 * @param installDir
	 * @param packageGuid
	 * @throws InterruptedException
	 * @throws UnrecoverableWebFlowException
	 */
	private void launchPackage(final File installDir,
			final String packageGuid) throws InterruptedException,
			UnrecoverableWebFlowException {
		// Tries a macOS .app bundle first, then falls back to the .ini file and the executable
		// with the same name. Failures after the directory listing are reported to the browser and
		// end the method without launching.
		checkRunning();
		List launchCommand = null;
		File workingDirectory = null;
		final String env = System.getProperty("os.name"); //$NON-NLS-1$
		if (env.toLowerCase().startsWith("mac")) { //$NON-NLS-1$
			try {
				// check for an enclosing .app folder
				File folder = PrivilegedServices.fileGetParentFile(installDir);
				if (folder != null) {
					// For an install directory Foo.app/Contents/Resources, the grandparent Foo.app
					// is opened, with its parent folder as the working directory.
					folder = PrivilegedServices.fileGetParentFile(folder);
					if (folder != null && folder.getName().endsWith(".app")) { //$NON-NLS-1$
						launchCommand = new ArrayList();
						launchCommand.add("/usr/bin/open"); //$NON-NLS-1$
						launchCommand.add(PrivilegedServices.fileGetAbsolutePath(folder));
						workingDirectory = PrivilegedServices.fileGetParentFile(folder);
						browser.info("Found application at " + folder); //$NON-NLS-1$
					}
				}
			} catch (PrivilegedActionException e) {
				// ignore, it's a best effort
				browser.info("Unable to determine or find app folder: " + e); //$NON-NLS-1$
			}
		}
		if (launchCommand == null) {
			File[] children;
			final File iniFile;
			try {
				children = PrivilegedServices.fileListFiles(installDir);
				int i = 0;
				File tmp = null;
				while (i < children.length) {
					final File child = children[i];
					// The first *.ini entry in listing order decides the application name.
					if (child.getName().toLowerCase().endsWith(".ini")) { //$NON-NLS-1$
						tmp = child;
						break;
					}
					i++;
				}
				iniFile = tmp;
			} catch (PrivilegedActionException e) {
				throw new UnrecoverableWebFlowException(
						"Could not list the children of " + installDir, e); //$NON-NLS-1$
			}

			if (iniFile == null) {
				throw new UnrecoverableWebFlowException(
						"Could not find an .ini file in " + installDir, //$NON-NLS-1$
						new IllegalArgumentException());
			}
			browser.info("Found application ini file at " + iniFile); //$NON-NLS-1$

			final String iniName = iniFile.getName();
			// "tool.ini" gives "tool", or "tool.exe" on Windows. The match must be a different
			// entry from the .ini file.
			String appName = iniName.substring(0, iniName.lastIndexOf('.'));
			if (WINDOWS.equals(getOS())) {
				appName = appName + ".exe"; //$NON-NLS-1$
			}

			File exeFile = null;
			for (int i = 0; i < children.length; i++) {
				final File child = children[i];
				if (!iniFile.equals(child) && appName.equals(child.getName())) {
					exeFile = child;
					break;
				}
			}

			// With no matching executable, the error is reported to the browser and nothing is
			// launched.
			if (exeFile == null) {
				browser.error("Could not find a matching executable for " //$NON-NLS-1$
						+ iniFile, null);
				return;
			}
			browser.info("Found application at " + exeFile); //$NON-NLS-1$

			try {
				launchCommand = Collections.singletonList(PrivilegedServices.fileGetAbsolutePath(exeFile));
				workingDirectory = PrivilegedServices.fileGetParentFile(exeFile);
			} catch (PrivilegedActionException e) {
				browser.error("Could not prepare launching of " + exeFile, e); //$NON-NLS-1$
				return;
			}
		}

		// This is the last stop point before the earlier installation is started.
		checkRunning();
		try {
			final ProcessMonitor processMonitor = ProcessMonitor
					.launchAndMonitor(launchCommand, workingDirectory, browser);
			browser.inidicatePackageRunning();
			waitForLaunchedProcess(processMonitor);
		} catch (PrivilegedActionException e) {
			browser.error("Could not launch " + launchCommand, e); //$NON-NLS-1$
			return;
		}
	}

	/**
	 * Find the given package's installation directory.
	 * @param packageGuid 
	 * 
	 * @return the installation directory or <code>null</code> if not installed.
	 * @throws InterruptedException 
	 * @throws UnrecoverableWebFlowException 
	 */
	private File getInstallDirectory(String packageGuid)
			throws InterruptedException, UnrecoverableWebFlowException {
		// A cached lookup is returned as is, which is null when an earlier lookup found no
		// directory.
		if (installDirectory != null)
			return installDirectory[0];

		Properties installServiceProps;
		try {
			installServiceProps = readDeliveryCenterInstalls();
		} catch (PrivilegedActionException e) {
			browser.error("Could not read the delivery center installs", //$NON-NLS-1$
					e);
			return null;
		}

		// The installs file maps a package GUID to the path of its installation.
		final String installInfoFileName = installServiceProps
				.getProperty(packageGuid);
		if (!hasContents(installInfoFileName)) {
			return null;
		}
		File installInfoFile;
		try {
			installInfoFile = PrivilegedServices.fileNewFile(installInfoFileName);
		} catch (PrivilegedActionException e) {
			browser.error(
					"Could not read the directory at " + installInfoFileName, e); //$NON-NLS-1$
			return null;
		}

		checkRunning();
		// The cache is only allocated here, so the early null returns above are looked up again
		// next time, while a missing directory from here on stays cached as null.
		installDirectory = new File[1];
		boolean directoryExists = false;
		try {
			directoryExists = PrivilegedServices.fileIsDirectory(installInfoFile);
		} catch (PrivilegedActionException e) {
			throw new UnrecoverableWebFlowException(
					"Could not read file attributes for " + installInfoFile, e);
		}
		if (directoryExists) {
			browser.info("Found installation of " + packageGuid + " at " //$NON-NLS-1$ //$NON-NLS-2$
					+ installInfoFile);
			installDirectory[0] = installInfoFile;
		} else {
			browser.info("Package " + packageGuid + " is not installed."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return installDirectory[0];
	}

	/**
	 * False for null, empty or whitespace-only strings.
	 */
	private boolean hasContents(final String string) {
		return string != null && string.trim().length() > 0;
	}

	/**
	 * Read the delivery center installations.
	 * 
	 * @return properties loaded from <code>.deliverycenter.installs</code>.
	 * @throws InterruptedException
	 * @throws PrivilegedActionException
	 */
	private Properties readDeliveryCenterInstalls()
			throws InterruptedException, PrivilegedActionException {
		// Returns empty properties when there is no home directory or no
		// ~/.deliverycenter.installs file. Read errors are reported to the browser, and whatever
		// was loaded is returned.
		final Properties result = new Properties();
		checkRunning();
		final String userHome = PrivilegedServices.systemGetProperty("user.home"); //$NON-NLS-1$
		browser.afterSecurityCheck();
		if (!hasContents(userHome)){
			return result;
		}

		File installsFile = PrivilegedServices.fileNewFile(userHome,
				".deliverycenter.installs"); //$NON-NLS-1$
		browser.info("Reading delivery center installations from " //$NON-NLS-1$
				+ installsFile);
		checkRunning();
		if (!PrivilegedServices.fileIsFile(installsFile)) {
			return result;
		}
		try {
			checkRunning();
			final InputStream in = PrivilegedServices.newFileInputStream(installsFile);
			try {
				result.load(in);
			} finally {
				in.close();
			}
			browser.info("Read .deliverycenter.installs"); //$NON-NLS-1$
		} catch (Exception e) {
			browser.error("Could not read " + installsFile, e); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Turns a cleared running flag into InterruptedException, which ends the flow through the
	 * callers' throws clauses.
	 */
	private void checkRunning() throws InterruptedException {
		if (!running) {
			throw new InterruptedException();
		}
	}

	/**
	 * Matches substrings of the lower-cased os.name in order "win", "mac", "linux": "Mac OS X"
	 * gives macosx and "Linux" gives linux. Any other name throws.
	 */
	private String getOS() throws UnrecoverableWebFlowException {
		String osName;
		try {
			osName = PrivilegedServices.systemGetProperty("os.name"); //$NON-NLS-1$
			osName = osName.toLowerCase();
		} catch (PrivilegedActionException e) {
			throw new UnrecoverableWebFlowException("Unable to read system " //$NON-NLS-1$
					+ "properties to determine platform.", e); //$NON-NLS-1$
		}
		if (osName.indexOf("win") >= 0) //$NON-NLS-1$
			return WINDOWS;
		if (osName.indexOf("mac") >= 0) //$NON-NLS-1$
			return MACOSX;
		if (osName.indexOf("linux") >= 0) //$NON-NLS-1$
			return LINUX;
		throw new UnrecoverableWebFlowException("Unrecognized platform " //$NON-NLS-1$
				+ osName, new IllegalStateException());
	}
}
