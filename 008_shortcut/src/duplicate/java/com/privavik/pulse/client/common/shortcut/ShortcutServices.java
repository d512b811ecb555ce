/*
 * Keeps macOS application bundles, under /Applications or an overridden location, that act as
 * launch and uninstall shortcuts for blueprints, and records which bundles belong to which
 * blueprint in the inherited blueprintToShortcuts map of WellKnownShortcuts. Each bundle holds an
 * Info.plist, an icon under Resources and a shell script named redirect-to-install that changes
 * directory and starts the real executable. createApplication rewrites only the files whose
 * content changed and reports CREATED, CHANGED or UP_TO_DATE, which syncShortcuts uses to decide
 * which tracked bundles to delete and whether to persist. A listener registered at construction
 * deletes a blueprint's shortcuts when it is removed or no longer installed, and moves its
 * tracking when its ID changes. Most public methods call refreshIfNeeded before reading the
 * tracking.
 */
package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.IClientBlueprintListener;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

public class ShortcutServices extends AbstractShortcutServices {

	/**
	 * Single instance, created on the first getDefault call.
	 */
	private static ShortcutServices instance;

	/**
	 * Registered with ClientBlueprintServices in the constructor so blueprint removals, uninstalls
	 * and ID changes reach this instance's tracking.
	 */
	private IClientBlueprintListener blueprintListener;


	/**
	 * Building the instance on the first call also loads the persisted tracking and registers the
	 * blueprint listener.
	 */
	public static IShortcutServices getDefault() {
		if (instance == null) {
			instance = new ShortcutServices();
		}
		return instance;
	}

	private ShortcutServices() {
		super();
		// Loading comes before the listener is registered, so a callback never acts on tracking
		// that has not been read yet.
		load();
		blueprintListener = new IClientBlueprintListener() {
			@Override
			public void clientBlueprintRemoved(ClientBlueprint blueprint) {
				deleteShortcuts(blueprint.getPrimaryID());
			}

			@Override
			public void clientBlueprintChanged(ClientBlueprint blueprint) {
				// A blueprint that is still known but no longer installed loses its shortcuts as
				// well.
				if(!blueprint.isInstalled()) {
					deleteShortcuts(blueprint.getPrimaryID());
				}				
			}

			@Override
			public void clientBlueprintAdded(ClientBlueprint blueprint) {
			}
			
			@Override
			public void clientBlueprintIDUpdated(ClientBlueprint blueprint, String newBlueprintId) {
				// Passes the new ID first and the blueprint's current primary ID second.
				updateIDOfBlueprint(newBlueprintId, blueprint.getPrimaryID());
			}	
		};
		ClientBlueprintServices.addClientBlueprintListener(blueprintListener);
	}
	
	@Override
	public String getBinaryPropertySuffix() {
		return "osx";
	}

	@Override
	public void createLauncherShortcut(ShortcutDefinition shortcutDefinition) {
		// Builds a bundle with no extra arguments and the fixed launcher icon name, then records
		// it under the profile ID and saves at once.
		refreshIfNeeded();
		File f = shortcutDefinition.getInstallDir();		
		// The executable path is resolved relative to the install directory.
		File exe = new File(f, shortcutDefinition.getExecutablePath());
		
		ShortcutSyncResult shortcutResult = createApplication(
				shortcutDefinition.getGroup(),
				ClientBlueprint.sanitizeBlueprintTitle(shortcutDefinition.getName()),
				exe,
				"",//$NON-NLS-1$
				"pulse-macosx.icns",//$NON-NLS-1$
				shortcutDefinition.getIconBytes(),
				shortcutDefinition.getIconPropLastModified(),
				shortcutDefinition.getOverriddenShortcutLocation(), shortcutDefinition.getBundleJREDir());


		// Tracked under the profile ID, not the blueprint ID.
		WellKnownShortcuts shortcutsTracking = getWellKnownShortcuts(shortcutDefinition.getProfileId());		
		shortcutsTracking.addLaunchShortcut(shortcutResult.link);
		persist();
	}

	@Override
	public void createLauncherUninstallShortcut(
			ShortcutDefinition shortcutDefinition) {
		// Same as the launcher case, but the script passes -uninstallPulse and the bundle uses the
		// remove icon name, and the result is tracked as an uninstall shortcut.
		refreshIfNeeded();
		File f = shortcutDefinition.getInstallDir();
		File exe = new File(f, shortcutDefinition.getExecutablePath());
		ShortcutSyncResult shortcutResult = createApplication(
				shortcutDefinition.getGroup(),
				ClientBlueprint.sanitizeBlueprintTitle(shortcutDefinition.getName()),
				exe,
				"-uninstallPulse",//$NON-NLS-1$
				"process-remove.icns",//$NON-NLS-1$
				shortcutDefinition.getIconBytes(),
				shortcutDefinition.getIconPropLastModified(),
				shortcutDefinition.getOverriddenShortcutLocation(), shortcutDefinition.getBundleJREDir());


		WellKnownShortcuts shortcutsTracking = getWellKnownShortcuts(shortcutDefinition.getProfileId());		
		shortcutsTracking.addUninstallShortcut(shortcutResult.link);				
		persist();
	}

	
	/**
	 * Reconciles a blueprint's bundles with the given definitions. Every tracked launch bundle,
	 * plus every tracked uninstall bundle when an uninstall definition is given, starts as a
	 * deletion candidate. Each bundle rebuilt from a definition is struck off, and the rest are
	 * deleted from disk. Example: tracked A.app and B.app, definitions yield only A.app, so B.app
	 * is deleted and persist runs.
	 */
	@Override
	public void syncShortcuts(String blueprintId,
			List<ShortcutDefinition> shortcutDefinitions,
			ShortcutDefinition uninstallDefinition) {
		
		// With no ID, or nothing to sync, nothing is touched, so tracked bundles are kept rather
		// than deleted.
		if (blueprintId == null) {
			return;
		}
		if (shortcutDefinitions == null && uninstallDefinition == null) {
			return;
		}
		refreshIfNeeded();
		boolean needSave = false;
		
		WellKnownShortcuts shortcutsTracking = getWellKnownShortcuts(blueprintId);	
				
		Set<File> toUninstall = new HashSet<File>();
		toUninstall.addAll(shortcutsTracking.getLaunchShortcuts());		
		// Uninstall bundles are candidates only when an uninstall definition is passed, so a
		// launch-only sync never removes them.
		if (uninstallDefinition != null) {						
			toUninstall.addAll(shortcutsTracking.getUninstallShortcuts());
		}
					
		
		if (shortcutDefinitions != null) {
			for (ShortcutDefinition shortcutDefinition : shortcutDefinitions) {
				ShortcutSyncResult result = syncBlueprintShortcut(shortcutDefinition);
				// Removal uses File equality, so a bundle is spared only when its path matches the
				// tracked path exactly.
				toUninstall.remove(result.link);
				// Any created or changed bundle means the tracking must be saved.
				if (!ShortcutSyncResultAction.UP_TO_DATE.equals(result.action)) {
					needSave = true;
				}
			}
		}
		if (uninstallDefinition != null) {
			//add new uninstaller links
			ShortcutSyncResult result = syncUninstallShortcut(uninstallDefinition);
			toUninstall.remove(result.link);
			if (!ShortcutSyncResultAction.UP_TO_DATE.equals(result.action)) {
				needSave = true;
			}
		}
		if (!toUninstall.isEmpty()) {
			// Deleting a bundle also counts as a change that needs saving.
			needSave = true;
			for (File pf : toUninstall) {
				PlatformServices.getInstance().deleteAll(pf, new NullProgressMonitor());
			}
			// The deleted bundle paths are handed to deleteEmptyParentDirs.
			deleteEmptyParentDirs(toUninstall);		
		}
		
		if (needSave) {
			persist();
		}
	}

	/**
	 * Builds one launch bundle from a definition and records its path under the blueprint ID. An
	 * existing branded icon file wins over the definition's icon bytes: its bytes, file name and
	 * modification time are used. Otherwise the bytes, the default icon name and the definition's
	 * icon date apply.
	 */
	private ShortcutSyncResult syncBlueprintShortcut(ShortcutDefinition shortcutDefinition) {		
		File exe = new File(shortcutDefinition.getInstallDir(), shortcutDefinition.getExecutablePath());
		byte[] icon = shortcutDefinition.getIconBytes();
		String iconName = "eclipse-macosx.icns";//$NON-NLS-1$
		Date iconLastModified = shortcutDefinition.getIconPropLastModified();
		
		
		// prepare command line arguments
		String args = ""; //$NON-NLS-1$
		if (shortcutDefinition.getArguments() != null)
			args = shortcutDefinition.getArguments();		

		if (shortcutDefinition.getBrandedIconFile() != null
				&& shortcutDefinition.getBrandedIconFile().exists()) {
			try {
				// The buffer is sized from the file length; readFully throws EOFException, an
				// IOException, if fewer bytes can be read.
				byte[] data = new byte[(int) shortcutDefinition
						.getBrandedIconFile().length()];
				DataInputStream is = new DataInputStream(
						new FileInputStream(
								shortcutDefinition.getBrandedIconFile()));
				try {
					is.readFully(data);
					icon = data;
					iconName = shortcutDefinition.getBrandedIconFile()
							.getName();
					iconLastModified = new Date(shortcutDefinition
							.getBrandedIconFile().lastModified());
				} finally {
					is.close();
				}
			} catch (IOException e) {
				// A failed icon read aborts the whole sync as an unchecked exception.
				throw new RuntimeException("Unable to read icon file", e);//$NON-NLS-1$
			}
		}
		
		ShortcutSyncResult userPersp = createApplication(shortcutDefinition.getGroup(),
						ClientBlueprint.sanitizeBlueprintTitle(shortcutDefinition.getName()),
						exe, args, iconName, icon, iconLastModified, shortcutDefinition.getOverriddenShortcutLocation(), shortcutDefinition.getBundleJREDir());

		
		// The path is recorded even when the bundle was already up to date; the returned result
		// lets syncShortcuts spare it from deletion.
		WellKnownShortcuts shortcutsTracking = getWellKnownShortcuts(shortcutDefinition.getBlueprintId());		
		shortcutsTracking.addLaunchShortcut(userPersp.link);	
		return userPersp;
	}

	private ShortcutSyncResult syncUninstallShortcut(ShortcutDefinition shortcutDefinition) {
		File uninstaller = new File(shortcutDefinition.getInstallDir(),
				shortcutDefinition.getExecutablePath());
		// An executable path that is absolute and exists is used as is. Example: /opt/jre/bin/java
		// is kept, while bin/uninstall becomes installDir/bin/uninstall.
		File jvm = new File(shortcutDefinition.getExecutablePath());
		if(jvm.exists() && jvm.isAbsolute()) {
			uninstaller = jvm;
		}
		String args;
		String uninstallerName;
		// Without arguments the bundle takes the plain sanitized name. Otherwise the inherited
		// getUninstallName and getUninstallArguments supply a separate name and the profile's
		// uninstall arguments.
		if (!shortcutDefinition.isUninstallNeedArgs()) {
			args = ""; //$NON-NLS-1$			
			uninstallerName = ClientBlueprint.sanitizeBlueprintTitle(shortcutDefinition.getName());
		} else {
			args = getUninstallArguments(shortcutDefinition.getProfileId());
			uninstallerName = getUninstallName(ClientBlueprint.sanitizeBlueprintTitle(shortcutDefinition.getName()));
		}
		ShortcutSyncResult uninstaller2 = createApplication(
				shortcutDefinition.getGroup(),
				uninstallerName,
				uninstaller, args,"process-remove.icns",
				shortcutDefinition.getIconBytes(),
				shortcutDefinition.getIconPropLastModified(),
				shortcutDefinition.getOverriddenShortcutLocation(), shortcutDefinition.getBundleJREDir());

		
		WellKnownShortcuts shortcutsTracking = getWellKnownShortcuts(shortcutDefinition.getBlueprintId());		
		shortcutsTracking.addUninstallShortcut(uninstaller2.link);				
		return uninstaller2;
	}
	
	/**
	 * Writes or refreshes one bundle and returns its path and what changed. An overridden location
	 * wins; otherwise the path is /Applications/[group/]name.app. Example: group Tools and name
	 * Foo give /Applications/Tools/Foo.app.
	 */
	private ShortcutSyncResult createApplication(String group, String name, File exe,
			String args, String iconName, byte[] icon, Date iconLastModified,
			File overriddenShortcutLocation, String javaLocation) {	
		File dir;				
		if (overriddenShortcutLocation != null) {
			dir = overriddenShortcutLocation;
		} else {
			if (group == null) {
				dir = new File("/Applications/" + name + ".app");
			} else {
				dir = new File("/Applications/" + group + "/" + name + ".app");				
			}
		}
		
		boolean created = false;
		File exeFile = new File(dir, "/Contents/MacOS/redirect-to-install");//$NON-NLS-1$
		// Checked before any write, so CREATED means the script did not exist when the call began.
		if (!exeFile.exists()) {
			created = true;
		}
		exeFile.getParentFile().mkdirs();		
		boolean changedExe = false;
		boolean changedIcon = false;
		
		File iconFile = new File(exeFile.getParentFile().getParentFile(), "Resources/"+iconName);//$NON-NLS-1$
		// The icon is written only when changedFile reports a difference; a write failure aborts.
		// A new icon also forces the plist to be rewritten.
		if (changedFile(iconFile, icon)) {
			if (setupIcon(iconFile, icon, iconLastModified) == null)
				throw new RuntimeException("Unable to write icon file");
			changedExe = true;
			changedIcon = true;
		}
		
		StringWriter sw = new StringWriter();
		PrintWriter o = new PrintWriter(sw);
		try {
			o.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");//$NON-NLS-1$
			o
					.println("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");//$NON-NLS-1$
			o.println("<plist version=\"1.0\">");//$NON-NLS-1$
			o.println("<dict>");//$NON-NLS-1$
			o
					.println("<key>CFBundleExecutable</key><string>redirect-to-install</string>");//$NON-NLS-1$
			o
					.println("<key>CFBundleIconFile</key><string>" + iconName + "</string>");//$NON-NLS-1$ //$NON-NLS-2$
			o.println("</dict>");//$NON-NLS-1$
			o.println("</plist>");//$NON-NLS-1$
		} finally {
			o.close();
		}
		File plist = new File(exeFile.getParentFile().getParentFile(),
				"Info.plist");//$NON-NLS-1$
		byte[] plistBuffer = sw.toString().getBytes();
		// The plist is written when its bytes differ or the icon was rewritten, since the plist
		// names the icon file.
		if (changedFile(plist, plistBuffer) || changedIcon) {			
			try {
				FileOutputStream fos = new FileOutputStream(plist);
				try {
					fos.write(plistBuffer);
				} finally {
					fos.close();
				}
				changedExe = true;
			} catch(Throwable t) {
				throw new RuntimeException(t);
			}
		}
		
		try {
			StringWriter buffer = new StringWriter();
			PrintWriter bufferWriter = new PrintWriter(buffer);
			try {
				bufferWriter.println("#!/bin/sh"); //$NON-NLS-1$
				File exe2 = exe.getParentFile();
				// The cd target is three levels above the executable's directory. Example: exe
				// /X/Foo.app/Contents/MacOS/foo gives directory /X/Foo.app/Contents/MacOS, and
				// three levels up is /X.
				bufferWriter.println("cd \""+ exe2.getParentFile().getParentFile().getParentFile().getAbsolutePath() +"\""); //$NON-NLS-1$
				// With a Java location, the script passes -vm pointing at lib/jli/libjli.dylib
				// under it and starts the executable in the background.
				if (javaLocation != null) {
					bufferWriter.println("\"" + exe.getAbsolutePath() + "\" " + args + " -vm \"" + javaLocation + "/lib/jli/libjli.dylib\"" + " &\n"); //$NON-NLS-1$
				} else {
					// Otherwise the Java check is skipped when the executable's .ini file already
					// has a -vm line. If not, java_home is queried, and when it exits with status
					// 1 a dialog is shown and the script exits with 1.
					bufferWriter.write("checkjava=1\n"); //$NON-NLS-1$
					bufferWriter.write("if [ ! -z $(grep -w \"\\-vm\" \"" + exe.getAbsolutePath() + ".ini\") ]; then\n"); //$NON-NLS-1$
					bufferWriter.write("checkjava=0\n"); //$NON-NLS-1$
					bufferWriter.write("fi\n"); //$NON-NLS-1$
					bufferWriter.write("if [ $checkjava -eq 1 ]; then\n"); //$NON-NLS-1$
					bufferWriter.write("javahome=$(/usr/libexec/java_home -V)\n"); //$NON-NLS-1$
					bufferWriter.write("if (($? == 1)); then\n"); //$NON-NLS-1$
					bufferWriter.write("osascript -e \"display dialog \\\"To run this software, you must first install Java 1.7 or later. Check with your system administrator or download from Oracle to proceed.\\\" buttons {\\\"Ok\\\"} with icon caution with title \\\"Java is Required\\\"\"\n"); //$NON-NLS-1$
					bufferWriter.write("exit 1\n"); //$NON-NLS-1$
					bufferWriter.write("fi\n"); //$NON-NLS-1$
					bufferWriter.write("fi\n"); //$NON-NLS-1$
					bufferWriter.println("\"" + exe.getAbsolutePath() + "\" " + args + " &\n"); //$NON-NLS-1$
				}
				bufferWriter.println("exit"); //$NON-NLS-1$
			} finally {
				bufferWriter.close();
			}

			byte[] checkBuffer = buffer.toString().getBytes();
			// The script is written, and made executable with chmod 755, only when its content
			// differs. waitFor blocks until chmod ends before the change is reported.
			if (changedFile(exeFile, checkBuffer)) {
				FileWriter fw = new FileWriter(exeFile);
				try {
					fw.write(buffer.toString());
				} finally {
					fw.close();
				}

				ProcessBuilder chmodBuilder = new ProcessBuilder();
				chmodBuilder.command("/bin/chmod", "755", exeFile
						.getAbsolutePath());//$NON-NLS-1$//$NON-NLS-2$
				chmodBuilder.start().waitFor();
				changedExe = true;
			}

		} catch(Throwable t) {
			// Any failure, including an interrupted wait, becomes a RuntimeException.
			throw new RuntimeException(t);
		}	
		
		File result;
		// Recomputes the same path chosen for dir above, with the override again taking
		// precedence.
		if (group == null) {
			result = new File("/Applications/" + name + ".app");//$NON-NLS-1$ //$NON-NLS-2$
		} else {
			result = new File("/Applications/" + group + "/" + name + ".app");//$NON-NLS-1$ //$NON-NLS-2$
		}
		if (overriddenShortcutLocation != null) {
			result = overriddenShortcutLocation;
		}
		ShortcutSyncResultAction action;
		// CREATED takes precedence over CHANGED, even though a new bundle also sets changedExe.
		if (created) {
			action = ShortcutSyncResultAction.CREATED;
		} else if (changedExe) {
			action = ShortcutSyncResultAction.CHANGED;
		} else {
			action = ShortcutSyncResultAction.UP_TO_DATE;
		}
		
		return new ShortcutSyncResult(result, action);
	}

	@Override
	public void deleteShortcuts(String blueprintId) {
		if (blueprintId == null) {
			return;
		}
		refreshIfNeeded();		
		WellKnownShortcuts shortcutsTracking = blueprintToShortcuts.remove(blueprintId);
		if (shortcutsTracking != null) {
			Set<File> removed = shortcutsTracking.deleteAllFiles();			
			deleteEmptyParentDirs(removed);			
			persist();
		}	
	}

	@Override
	public String getShortcutName(String blueprintId) {
		if(blueprintId == null || blueprintId.length() == 0) {
			return null;
		}
		refreshIfNeeded();
		WellKnownShortcuts shortcutsTracking = blueprintToShortcuts.get(blueprintId);		
		if (shortcutsTracking != null) {
			for(File f : shortcutsTracking.getLaunchShortcuts()) {
				if (f.exists()) {
					String name = f.getName();
					return name.substring(0, name.length()-4);
				}				
			}
		}
		return null;
	}	

	@Override
	public IUndoShortcutsDefinition getUndoShortcutsDefinition(
			String blueprintId, IProgressMonitor monitor) throws CoreException {
		refreshIfNeeded();
		WellKnownShortcuts wks = getWellKnownShortcuts(blueprintId);
		FileBasedUndoShortcutsDefinition result = new FileBasedUndoShortcutsDefinition() {
			
			@Override
			protected File getIconForShortcut(File file) {
				return null;				
			}
			
			@Override
			protected File backupFile(File file) throws IOException {
				// The temp file is deleted right after creation, so only a fresh path is reserved,
				// which copyAll can then fill with a whole bundle directory.
				File result = File.createTempFile("pulse-shortcut", "backup");
				result.delete();
				copy(file, result);
				return result;
			}
			
			@Override
			protected void copy(File src, File dst) throws IOException {
				IStatus s = PlatformServices.getInstance().copyAll(src, dst, null, new NullProgressMonitor());
				// An IOException cause is rethrown as is; any other failure is wrapped in a new
				// IOException.
				if (!s.isOK()) {
					if (s.getException() instanceof IOException) {
						throw (IOException) s.getException();
					} else {
						IOException ex = new IOException("Unable to copy directory");
						ex.initCause(s.getException());
						throw ex;	
					}					
				}
			}
			
			@Override
			protected boolean deleteShortcut(File file) {
				PlatformServices.getInstance().deleteAll(file, new NullProgressMonitor());				
				File parent = file.getParentFile();
				if(parent.isDirectory() && parent.listFiles().length == 0) {
					parent.delete();
				}
				return !file.exists();
			}
		};
		result.setBlueprintId(blueprintId);
		try {
			result.backupShortcuts(wks, monitor);
		} catch (Exception e) {			
			// Any backup failure surfaces as a CoreException.
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not backup well known shortcuts for blueprint " + blueprintId));
		}
		return result;
	}

	@Override
	public void restoreShortcutDefinitions(
			IUndoShortcutsDefinition undoInstructions, IProgressMonitor monitor)
			throws CoreException {
		// Only file-based undo definitions, like those built by getUndoShortcutsDefinition, can be
		// restored.
		if (!(undoInstructions instanceof FileBasedUndoShortcutsDefinition)) {
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not restore shortcuts"));
		}
		refreshIfNeeded();
		FileBasedUndoShortcutsDefinition wks = (FileBasedUndoShortcutsDefinition) undoInstructions;
		try {
			wks.restoreBackupShortcuts(monitor);
		} catch (Exception e) {			
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not restore shortcuts", e));
		}
	}

	
	/**
	 * Uses the icon's modification time as a version mark. A null date becomes the current time,
	 * so the file is rewritten in that case. A file whose time already equals the date is left as
	 * is. After a write the time is set to the date, so a later call with the same date skips.
	 * Returns null on a write error.
	 */
	private File setupIcon(File iconFile, byte[] content,
			Date iconLastModified) {
		if (iconLastModified == null) {
			iconLastModified = Calendar.getInstance().getTime();
		}
		if (iconFile.exists() && iconFile.lastModified() == iconLastModified.getTime()) {
			return iconFile;
		}
		iconFile.getParentFile().mkdirs();

		try {
			FileOutputStream fos = new FileOutputStream(iconFile);
			try {
				fos.write(content);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		iconFile.setLastModified(iconLastModified.getTime());
		return iconFile;
	}

	

	@Override
	public boolean hasCoexistentProfile(String installRoot) {
		// True when the install root is the Profile folder inside a bundle, for example
		// /X/Foo.app/Contents/Profile.
		return installRoot.endsWith(".app/Contents/Profile");
	}

	@Override
	public File getUninstallerTarget(String blueprintID) {
		if(blueprintID == null || blueprintID.length() == 0) {
			return null;
		}
		refreshIfNeeded();		
		WellKnownShortcuts shortcutsTracking = blueprintToShortcuts.get(blueprintID);
		if (shortcutsTracking == null) {
			return null;
		}
		for(File f : shortcutsTracking.getUninstallShortcuts()) {
			if (!f.exists()) {
				continue;
			}			
			File mac = new File(f, "/Contents/MacOS/redirect-to-install");//$NON-NLS-1$
			if (!mac.exists()) {
				continue;
			}
			BufferedReader r = null;
			try {
				try {
					r = new BufferedReader(new FileReader(mac));
					
					// the first line from the third on that starts with a quote holds the executable path
					String argLine = null;
					// The script written by createApplication starts with "#!/bin/sh", then the cd
					// line, and the launch line follows, e.g.
					// "/X/Foo.app/Contents/MacOS/foo" -uninstallPulse &. With a Java location it
					// is line three; the other script layout puts the Java check first, so lines
					// are read until one starts with a quote.
					for(int i=0; i< 3 || (argLine != null && !argLine.startsWith("\"")); i++) {
						argLine = r.readLine();
					}
					
					// The script ended before any quoted line was found, so the next bundle is
					// tried.
					if (argLine == null) {
						continue;
					}					
					if (argLine.charAt(0) != '"') {						
						continue;
					}
					// Searching from index 1 finds the quote that closes the path, not the opening
					// one.
					int is = argLine.indexOf('"', 1);
					if (is < 0) {						
						continue;
					}
					//is will point to " closing the executable path. 
					return new File(argLine.substring(1, is));
				} finally {
					if (r != null) {
						r.close();
					}
				}
			}catch(IOException ex) {
			}
		}
		return null;
	}

	@Override
	public void removeUninstallerShortcut(String blueprintID) {
		if (blueprintID == null) {
			return;
		}
		refreshIfNeeded();
		WellKnownShortcuts shortcutsTracking = blueprintToShortcuts.get(blueprintID);
		if (shortcutsTracking != null) {
			Set<File> removed = shortcutsTracking.deleteUninstallShortcuts();
			deleteEmptyParentDirs(removed);
			persist();
		}
	}
}
