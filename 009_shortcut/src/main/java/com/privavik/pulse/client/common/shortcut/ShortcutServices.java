/*
 * Builds and maintains macOS .app bundles that act as launch and uninstall shortcuts for installed
 * blueprints, and records each bundle in the inherited blueprintToShortcuts map through
 * getWellKnownShortcuts. The public methods call refreshIfNeeded before reading that map and call
 * persist after changing it. createApplication does the disk work and chooses between two paths. A
 * full upgrade edits the Info.plist of a bundle that already holds the target executable;
 * otherwise it writes a bundle whose executable is a redirect-to-install shell script that
 * launches the target. A blueprint listener registered in the constructor deletes or rekeys
 * recorded shortcuts as blueprints are removed, uninstalled or renamed.
 */
package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.IClientBlueprintListener;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.common.plist.PlistDict;
import com.privavik.pulse2.common.plist.PlistDictEntry;
import com.privavik.pulse2.common.plist.PlistDictParser;
import com.privavik.pulse2.common.plist.PlistDictWriter;
import com.privavik.pulse2.common.plist.PlistValue;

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
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * This class manages the optional shortcuts. A blueprint may or may not maintain
 * shortcuts but should use the services of this class to manage them.
 * The implementation places the shortcuts under a well known location on the disk
 * and records it for later retrieval. Shortcuts are identified using blueprints primary IDs. 
 * For each blueprint, multiple shortcuts are created in order to start an Eclipse installation.
 */
@SuppressWarnings("deprecation")
public class ShortcutServices extends AbstractShortcutServices {

	/**
	 * Created on the first getDefault call that gets past the Linux and Windows checks, and reused
	 * after that.
	 */
	private static ShortcutServices instance;

	/**
	 * Return the default implementation of the shortcut services
	 * @return the implementation of {@link IShortcutServices}
	 */
	public static IShortcutServices getDefault(){
		// Linux and Windows have shortcut services of their own; this class makes macOS applications
		if (Platform.OS_LINUX.equals(Platform.getOS()))
			return LinuxShortcutServices.getDefault();
		// Windows delegates to the class with the same simple name in the delivery.platform
		// package, which is why the name is fully qualified here.
		if (Platform.OS_WIN32.equals(Platform.getOS()))
			return com.privavik.pulse.client.delivery.platform.shortcut.ShortcutServices.getDefault();
		if (instance == null)
			instance = new ShortcutServices();
		return instance;
	}
		
	/**
	 * Registered with ClientBlueprintServices in the constructor; nothing in this class removes
	 * it.
	 */
	private IClientBlueprintListener blueprintListener;
	
	/**
	 * load runs before the listener is registered, so whatever it brings in is in place before any
	 * blueprint event can reach deleteShortcuts or updateIDOfBlueprint.
	 */
	private ShortcutServices(){
		load();
		blueprintListener = new IClientBlueprintListener(){

			// Adding a blueprint creates nothing; bundles are made only through the create and
			// sync methods.
			public void clientBlueprintAdded(ClientBlueprint cb) {
			}

			public void clientBlueprintChanged(ClientBlueprint cb) {
				//we listen to changes in the is installed attribute of the blueprint
				if (!cb.isInstalled())
					deleteShortcuts(cb.getPrimaryID());
			}

			public void clientBlueprintIDUpdated(
					ClientBlueprint cb, String oldID) {
				// Moves the recorded shortcuts from oldID to the new primary ID, so that later
				// lookups by the new ID find them.
				updateIDOfBlueprint(oldID, cb.getPrimaryID());				
			}

			public void clientBlueprintRemoved(ClientBlueprint cb) {
				deleteShortcuts(cb.getPrimaryID());
			}
			
		};
		ClientBlueprintServices.addClientBlueprintListener(blueprintListener);
		
	}
		
	public String getBinaryPropertySuffix() {
		return "osx";
	}
	
	public void createLauncherShortcut(ShortcutDefinition definition) {
		// Builds the bundle with no arguments and pulse-macosx.icns. The ini path is null and
		// showLocation is false, so a full upgrade points --launcher.ini at
		// Contents/Profile/eclipse.ini.
		refreshIfNeeded();
		File installRoot = definition.getInstallDir();
		
		File targetApp = new File(installRoot, definition.getExecutablePath());
				
		ShortcutSyncResult ssr = createApplication(
				definition.getGroup(),
				ClientBlueprint.sanitizeBlueprintTitle(definition.getName()),
				targetApp,
				"",
				"pulse-macosx.icns",
				definition.getIconBytes(),
				definition.getIconPropLastModified(),
				definition.getOverriddenShortcutLocation(),
				definition.getBundleJREDir(),
				null, false);
		
		// Records the link under the profile ID, whereas the sync methods record under the
		// blueprint ID.
		getWellKnownShortcuts(definition.getProfileId()).addLaunchShortcut(ssr.link);
		persist();
		
	}
	
	public void createLauncherUninstallShortcut(ShortcutDefinition definition) {

		// Same as createLauncherShortcut except for the -uninstallPulse argument and the
		// process-remove.icns icon. The bundle goes into the uninstall list rather than the launch
		// list.
		refreshIfNeeded();		
		File installRoot = definition.getInstallDir();
		
		File targetApp = new File(installRoot, definition.getExecutablePath());
				
		ShortcutSyncResult ssr = createApplication(
				definition.getGroup(),
				ClientBlueprint.sanitizeBlueprintTitle(definition.getName()),
				targetApp,
				"-uninstallPulse",
				"process-remove.icns",
				definition.getIconBytes(),
				definition.getIconPropLastModified(),
				definition.getOverriddenShortcutLocation(),
				definition.getBundleJREDir(),
				null, false);
		
		getWellKnownShortcuts(definition.getProfileId()).addUninstallShortcut(ssr.link);
		persist();		
		
	}
	/**
	 * For the provided blueprint identifier, synchronize the shortcuts. If the shortcuts
	 * don't exist in the right location, they will be created, or existing ones updated.
	 * @param blueprintID the blueprint identifier
	 * @param shortcuts a list of shortcut definitions to use
	 * @param uninstallShortcut an optional uninstall shortcut to install
	 */
	public void syncShortcuts(String blueprintID, List<ShortcutDefinition> shortcuts, ShortcutDefinition uninstallShortcut) {
		// A null ID or a null list returns without touching the disk or the map.
		if (blueprintID == null)
			return;
		
		if (shortcuts == null)
			return;

		refreshIfNeeded();		
		boolean changed = false;
		WellKnownShortcuts wellKnown = getWellKnownShortcuts(blueprintID);
		
		//prepare references to delete, starting with the list of files and
		//removing any that still exist
		Set<File> toDelete = new HashSet<File>();
		// Every recorded launch bundle starts as a deletion candidate, and each sync removes the
		// link it produced. For example, if A.app and B.app are recorded and the definitions now
		// produce only A.app, B.app is deleted. Uninstall links are candidates only when an
		// uninstall definition is passed, so a call without one leaves existing uninstall bundles
		// alone.
		toDelete.addAll(wellKnown.getLaunchShortcuts());
		if (uninstallShortcut != null)
			toDelete.addAll(wellKnown.getUninstallShortcuts());
		
		for (ShortcutDefinition def : shortcuts){			
			ShortcutSyncResult ssr = syncBlueprintShortcut(def);
			toDelete.remove(ssr.link);
			// Both CREATED and CHANGED count as a change.
			if (!ShortcutSyncResultAction.UP_TO_DATE.equals(ssr.action))
				changed = true;
		}
		
		if (uninstallShortcut != null){
			ShortcutSyncResult ssr = syncUninstallShortcut(uninstallShortcut);
			toDelete.remove(ssr.link);
			if (!ShortcutSyncResultAction.UP_TO_DATE.equals(ssr.action))
				changed = true;
		}
		//delete obsolete shortcuts
		if (!toDelete.isEmpty()){
			// A deletion also counts as a change, so the map is persisted.
			changed = true;
			
			for (File link : toDelete){
				PlatformServices.getInstance().deleteAll(link, new NullProgressMonitor());					
			}
				
			deleteEmptyParentDirs(toDelete);
			
		}
		// Persists only when something changed, so a sync where everything is UP_TO_DATE writes
		// nothing.
		if (changed)
			persist();		
	}

	/**
	 * Uses eclipse-macosx.icns with the definition's icon bytes and timestamp by default. This is
	 * the only caller that passes the definition's mac ini path and show-location flag to
	 * createApplication.
	 */
	private ShortcutSyncResult syncBlueprintShortcut(ShortcutDefinition def) {
		
		File installRoot = def.getInstallDir();
		
		File targetApp = new File(installRoot, def.getExecutablePath());
		
		byte[] eclipseIconBytes = def.getIconBytes();
		String iconFileName = "eclipse-macosx.icns"; //$NON-NLS-1$
		Date iconTimestamp = def.getIconPropLastModified();
		String arguments = ""; //$NON-NLS-1$
		
		if (def.getArguments() != null)
			arguments = def.getArguments();

		// If a branded icon file exists, its contents, its own file name and its lastModified time
		// replace the default bytes, name and timestamp.
		if (def.getBrandedIconFile() != null && def.getBrandedIconFile().exists()){
			try {
				// The buffer is sized from the file length cast to int. readFully throws an
				// IOException if it cannot fill the buffer, and any read failure here becomes a
				// RuntimeException.
				byte[] bytes = new byte[(int) def.getBrandedIconFile().length()];
				DataInputStream is = new DataInputStream(new FileInputStream(def.getBrandedIconFile()));
				try {
					is.readFully(bytes);
				} finally {
					is.close();
				}
				eclipseIconBytes = bytes;
				iconFileName = def.getBrandedIconFile().getName();
				// Using the file's own modification time lets setupIcon skip the write when the
				// bundle's copy already carries that same time.
				iconTimestamp = new Date(def.getBrandedIconFile().lastModified());
				
			} catch (IOException e) {
				throw new RuntimeException("Unable to read icon file", e);
			}
		}
		
		ShortcutSyncResult ssr = createApplication(
				def.getGroup(),
				ClientBlueprint.sanitizeBlueprintTitle(def.getName()),
				targetApp,
				arguments, 
				iconFileName,
				eclipseIconBytes,
				iconTimestamp,
				def.getOverriddenShortcutLocation(),
				def.getBundleJREDir(),
				def.getMacIniPath(),
				def.isMacCleanShowLocation());
		
		getWellKnownShortcuts(def.getBlueprintId()).addLaunchShortcut(ssr.link);
		return ssr;
		
	}
	
	private ShortcutSyncResult syncUninstallShortcut(ShortcutDefinition def) {
		File installRoot = def.getInstallDir();
		
		// The executable path is used as it is only when it names an existing absolute file;
		// otherwise it is resolved against the install directory.
		File targetApp = new File(def.getExecutablePath());
		if(!(targetApp.exists() && targetApp.isAbsolute())) {
			targetApp = new File(installRoot, def.getExecutablePath());
		}
		
		String arguments = ""; //$NON-NLS-1$
		String appName;
		// Without uninstall arguments the bundle takes the blueprint's sanitized name. Otherwise
		// the arguments come from getUninstallArguments for the profile ID, and the name comes
		// from getUninstallName.
		if(!def.isUninstallNeedArgs()) {
			appName = ClientBlueprint.sanitizeBlueprintTitle(def.getName());
		}else {
			arguments = getUninstallArguments(def.getProfileId());
			appName = getUninstallName(ClientBlueprint.sanitizeBlueprintTitle(def.getName()));
		}
		
		ShortcutSyncResult ssr = createApplication(
				def.getGroup(),
				appName,
				targetApp,
				arguments, 
				"process-remove.icns", //$NON-NLS-1$
				def.getIconBytes(),
				def.getIconPropLastModified(),
				def.getOverriddenShortcutLocation(),
				def.getBundleJREDir(),
				null, false);
		
		getWellKnownShortcuts(def.getBlueprintId()).addUninstallShortcut(ssr.link);
		return ssr;
	}
	
	private ShortcutSyncResult createApplication(
			String group, String name, File targetApplication, String arguments, 
			String iconFileName, byte[] eclipseIconBytes, Date iconTimestamp, 
			File overridden, String vmHome, String macIniPath, boolean showLocation) {
			
		// The bundle root is the overridden location if one is given. Otherwise it is
		// /Applications/<name>.app, or /Applications/<group>/<name>.app when a group is set; for
		// example, group "Tools" and name "Foo" give /Applications/Tools/Foo.app.
		File result = null;
			
		File rootLocation = null;
		
		if (overridden != null)
			rootLocation = overridden;
		else if (group == null)
			rootLocation = new File("/Applications/" + name + ".app");
		else
			rootLocation = new File ("/Applications/" + group + "/" + name + ".app");
		
		// The File(parent, child) constructor places "/Contents/MacOS" under rootLocation despite
		// its leading slash.
		File macOsRoot = new File(rootLocation, "/Contents/MacOS");
		File list[] = null;
		if (macOsRoot.isDirectory())
			list = macOsRoot.listFiles();
		
		// fullUpgrade becomes true only if three things hold: Contents/MacOS already has entries,
		// the target is not named one-uninstall, and a regular file with the target's name exists
		// there. That means the executable lives inside the bundle itself.
		boolean fullUpgrade = false;
		if (list != null){//check the contents
			if (    list.length > 0 && 
					!"one-uninstall" //$NON-NLS-1$
					.equals(targetApplication.getName())){
				
				//if the target file exists, it means we do a full upgrade. We also verify that
				//the target is not the "uninstaller" launcher
				File target = new File(macOsRoot, targetApplication.getName());
				if (target.isFile())
					fullUpgrade = true;
			}
		}
		
		//a missing redirect stub means the application is being created
		boolean redirectFixUpgrade = false;
		
		// A missing stub at this point makes the result CREATED, whatever else changes later.
		File fileStub = new File(rootLocation, "/Contents/MacOS/redirect-to-install");
		if (!fileStub.exists()){
			redirectFixUpgrade = true;
		}
		
		// Creates the bundle root and Contents/MacOS before the icon and Info.plist are written
		// under Contents.
		fileStub.getParentFile().mkdirs();
		
		//we have these options: 
		//	full installation,
		//  simple upgrade
		//  partial upgrade (at least stub is missing)
		//  no previous installation
		
		
		boolean iconChanged = false;
		boolean contentUpdated = false;		

		//icon setup 
		{
			File fileIcns = new File(fileStub.getParentFile().getParentFile(), "Resources/" + iconFileName);
			// The icon at Contents/Resources/<iconFileName> is rewritten only when changedFile
			// returns true for the new bytes. A null result from setupIcon means the write failed.
			if (changedFile(fileIcns, eclipseIconBytes)){
				if (setupIcon(fileIcns, eclipseIconBytes, iconTimestamp) == null)
					throw new RuntimeException("Unable to write icon file");
				iconChanged = true;
				contentUpdated = true;
			}
		}
		
	
		//Info.plist setup		
		File infoPlist = new File(fileStub.getParentFile().getParentFile(), "Info.plist");
		
		// The plist is built in memory so that it can be compared with the file on disk before
		// anything is written.
		StringWriter sOut = new StringWriter();
		PrintWriter infoOut = new PrintWriter(sOut);
		try {
			if (fullUpgrade){
				try {
					//parse the existing plist and adjust just the current information
					PlistDictParser pdp = new PlistDictParser();
					PlistDict root = pdp.parse(infoPlist);

					PlistDictEntry entry = root.findEntry("CFBundleExecutable");
					// findEntry can return null, as the check below shows. A missing
					// CFBundleExecutable or CFBundleIconFile then throws here, and the catch block
					// below writes a fresh plist instead.
					PlistValue value = entry.getValues().iterator().next();
					value.setValue(targetApplication.getName());
					
					entry = root.findEntry("CFBundleIconFile");
					value = entry.getValues().iterator().next();					
					value.setValue(iconFileName);
					
					entry = root.findEntry("Eclipse");
					if (entry == null){
						entry = new PlistDictEntry();
						entry.setKey("Eclipse");
						root.geDictEntries().add(entry);
					}

					
					
					//check if the launcher.ini was already specified and remove it from the plist
					if (entry.containsValue("--launcher.ini")){
						int index = entry.indexOf("--launcher.ini");
						entry.getValues().remove(index + 1);
						entry.getValues().remove(index);
					}
					//check if the -showlocation has to be removed;
					if (showLocation && entry.containsValue("-showlocation")) {
						int index = entry.indexOf("-showlocation");
						entry.getValues().remove(index);
					}
					//add the mac ini specs to the plist
					entry.addValue(0, "--launcher.ini");
					if (macIniPath == null)
						entry.addValue(1, "$APP_PACKAGE/Contents/Profile/eclipse.ini");
					else
						entry.addValue(1, MessageFormat.format("$APP_PACKAGE/{0}", macIniPath));
										
					PlistDictWriter writer = new PlistDictWriter();
					writer.write(infoOut, root);
				} catch (Throwable t){
					
					// Throws away any partial output by replacing the writer before the fallback
					// plist is written.
					infoOut.close();
					sOut = new StringWriter();
					infoOut = new PrintWriter(sOut);

					Logger.getLogger(this.getClass().getName())
						.log(Level.WARNING, "Can not parse info.plist", t);

					//fall back to a freshly generated plist pointing at the target application
					infoOut.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					infoOut.println("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
					infoOut.println("<plist version=\"1.0\">");
					infoOut.println("<dict>");
					infoOut.println("<key>CFBundleExecutable</key><string>"+targetApplication.getName()+"</string>");
					infoOut.println("<key>CFBundleIconFile</key><string>"+iconFileName+"</string>");
					infoOut.println("<key>Eclipse</key>");
					if(macIniPath == null) {
						infoOut.println("<array><string>--launcher.ini</string><string>$APP_PACKAGE/Contents/Profile/eclipse.ini</string></array>");
					}else {
						infoOut.println(MessageFormat.format("<array><string>--launcher.ini</string><string>$APP_PACKAGE/{0}</string></array>", macIniPath));
					}
					infoOut.println("</dict>");
					infoOut.println("</plist>");
				}
				
			} else {
				
				infoOut.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				infoOut.println("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
				infoOut.println("<plist version=\"1.0\">");
				infoOut.println("<dict>");
				// Without a full upgrade, the bundle's executable is the redirect-to-install
				// script written further down.
				infoOut.println("<key>CFBundleExecutable</key><string>redirect-to-install</string>");
				infoOut.println("<key>CFBundleIconFile</key><string>"+iconFileName+"</string>");
				infoOut.println("</dict>");
				infoOut.println("</plist>");			
			}
		} finally {
			infoOut.close();
		}
		
		// getBytes uses the platform default charset. The plist is written when its bytes differ
		// or when the icon changed, so a new icon always rewrites Info.plist.
		byte[] plistBytes = sOut.toString().getBytes();
		if (changedFile(infoPlist, plistBytes) || iconChanged){			
			try {
				FileOutputStream fos = new FileOutputStream(infoPlist);
				try {
					fos.write(plistBytes);
				} finally {
					fos.close();
				}
			} catch (Throwable t){
				throw new RuntimeException(t);
			}
			
			contentUpdated = true;
		}
						
		//redirect setup
		if (!fullUpgrade){
	
			try {			
				
				StringWriter swContent = new StringWriter();
				PrintWriter pwContent = new PrintWriter(swContent); 
				try {
					pwContent.println("#!/bin/sh");
					
					File topInstallerFolder = targetApplication.getParentFile();
					
					// Changes to the folder three levels above the target's parent. For example,
					// target /opt/inst/Eclipse.app/Contents/MacOS/eclipse gives cd "/opt/inst".
					pwContent.println("cd \""+topInstallerFolder.getParentFile().getParentFile().getParentFile().getAbsolutePath()+"\"");
					// The one-uninstall target also gets --launcher.ini pointing at
					// "<target>.ini".
					boolean uninstall = targetApplication.getName().equals("one-uninstall");
					
					// With a VM home, -vm points at lib/jli/libjli.dylib under it. Each launch
					// line ends with &, so the script reaches exit without waiting for the target.
					if (vmHome != null){//use the given VM
						if(uninstall) {
							pwContent.println("\""+targetApplication.getAbsolutePath()+"\" " + arguments + " -vm \""+vmHome+"/lib/jli/libjli.dylib\" --launcher.ini \""+targetApplication.getAbsolutePath()+".ini\" &\n");
						}else {
							pwContent.println("\""+targetApplication.getAbsolutePath()+"\" " + arguments + " -vm \""+vmHome+"/lib/jli/libjli.dylib\" &\n");
						}
					} else {
						//we need to check to see if the ini already contains a -vm flag, if not check to see if Java 8 is installed
						pwContent.write("checkjava=1\n");
						// The Java check is skipped when <target>.ini contains -vm as a whole
						// word. Otherwise java_home -V runs, and an exit status of 1 shows a
						// dialog and ends the script with status 1.
						pwContent.write("if [ ! -z $(grep -w \"\\-vm\" \""+targetApplication.getAbsolutePath()+".ini\") ]; then\n");
						pwContent.write("checkjava=0\n");
						pwContent.write("fi\n");
						pwContent.write("if [ $checkjava -eq 1 ]; then\n");
						pwContent.write("javahome=$(/usr/libexec/java_home -V)\n");
						pwContent.write("if (($? == 1)); then\n");
						//we show the error dialog and then exit
						pwContent.write("osascript -e \"display dialog \\\"To run this software, you must first install Java 1.8 or later. Check with your system administrator or download from Oracle to proceed.\\\" buttons {\\\"Ok\\\"} with icon caution with title \\\"Java is Required\\\"\"\n");
						pwContent.write("exit 1\n");
						pwContent.write("fi\n");
						pwContent.write("fi\n");
						if(uninstall) {
							pwContent.println("\""+targetApplication.getAbsolutePath()+"\" " + arguments + " --launcher.ini \""+targetApplication.getAbsolutePath()+".ini\" &\n");
						}else {
							pwContent.println("\""+targetApplication.getAbsolutePath()+"\" " + arguments + " &\n");
						}
					}
					pwContent.println("exit");
				} finally {
					pwContent.close();
				}
				
				// The script is rewritten and set to mode 755 only when its text differs, and
				// waitFor blocks until chmod finishes. Any failure in this block, including an
				// interruption, becomes a RuntimeException.
				if (changedFile(fileStub, swContent.toString().getBytes())){
					FileWriter fw = new FileWriter(fileStub);
					try {
						fw.write(swContent.toString());
					} finally {
						fw.close();
					}
					
					ProcessBuilder pb = new ProcessBuilder();
					pb.command("/bin/chmod", "755", fileStub.getAbsolutePath());
					pb.start().waitFor();
					contentUpdated = true;
				}
			
			} catch (Throwable t){
				throw new RuntimeException(t);
			}
			
		}
				
		//compute the results of the shortcut creation
		//results
		if (group == null)
			result = new File("/Applications/" + name + ".app");
		else
			result = new File ("/Applications/" + group + "/" + name + ".app");
		
		if (overridden != null)
			result = overridden;
		
		ShortcutSyncResultAction action;
		
		// CREATED wins when the stub was missing at the start. Otherwise the result is CHANGED if
		// the icon, plist or stub was rewritten, and UP_TO_DATE if nothing was.
		if (redirectFixUpgrade){
			action = ShortcutSyncResultAction.CREATED;
		} else {
			if (contentUpdated){
				action = ShortcutSyncResultAction.CHANGED;
			} else {
				action = ShortcutSyncResultAction.UP_TO_DATE;
			}
		}
						
		try {	//we need to refresh the application so that Finder picks up the changes
			// resetAppRegister is given the bundle's parent and then registers that folder's
			// parent. For example, /Applications/Tools/Foo.app leads to lsregister -r
			// /Applications.
			resetAppRegister(rootLocation.getParentFile(),"-u");
			// Any exception here is only logged, including an interruption of the 150 ms sleep, so
			// registry problems never fail the shortcut creation.
			Thread.sleep(150);
			resetAppRegister(rootLocation.getParentFile(),"-f");
		}catch(Exception e) {
			Logger.getLogger(this.getClass().getName())
			.log(Level.WARNING, "Failed to reset .app registry", e);
		}
		
		return new ShortcutSyncResult(result, action);
	}
	
	private void resetAppRegister(File folder, String resetParam) throws IOException {
		File lsRegister = new File("/System/Library/Frameworks/CoreServices.framework/Frameworks/LaunchServices.framework/Versions/Current/Support/lsregister");
		// Does nothing when lsregister is not present at that path.
		if (lsRegister.exists()) {
			// The process output is drained and the process is waited for. Its error output is
			// merged into its standard output.
			ProcessBuilder pb = new ProcessBuilder(lsRegister.getAbsolutePath(),resetParam,"-r",folder.getParentFile().getAbsolutePath());
			pb.redirectErrorStream(true);
			Process p = pb.start();
			try {
				// Reads the output to its end before waitFor, so the process cannot block on a
				// full output pipe. An interruption restores the thread's interrupt flag instead
				// of throwing.
				while (p.getInputStream().read() != -1) {
				}
				p.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void deleteShortcuts(String blueprintID) {
		
		if (blueprintID == null)
			return;
		refreshIfNeeded();
		
		// The map entry is removed before the files are deleted, so a second call finds nothing
		// and does nothing. persist runs only when an entry existed.
		WellKnownShortcuts wellKnown = blueprintToShortcuts.remove(blueprintID);
		if (wellKnown != null){
			deleteEmptyParentDirs(wellKnown.deleteAllFiles());									
			persist();
		}		
		
	}
	
	public String getShortcutName(String blueprintID){
		
		if (blueprintID == null || blueprintID.length() == 0)
			return null;
		refreshIfNeeded();
		
		// Returns null for a null or empty ID, an unknown ID, or when no recorded launch bundle
		// still exists.
		WellKnownShortcuts wellKnown = blueprintToShortcuts.get(blueprintID);
		if (wellKnown == null)
			return null;

		//use the launch shortcuts
		
		for (File f : wellKnown.getLaunchShortcuts()){
			if (f.exists()){
				String name = f.getName(); //this will be the full name, ending with .app				
				// Drops the four characters of ".app", so "Foo.app" gives "Foo".
				return name.substring(0, name.length() - 4); //remove the extension
			}
		}
		return null;
	}

	public IUndoShortcutsDefinition getUndoShortcutsDefinition(String blueprintID, IProgressMonitor monitor) throws CoreException {
		refreshIfNeeded();
		// Backs up the recorded shortcuts into an anonymous FileBasedUndoShortcutsDefinition.
		// Failures become a CoreException.
		WellKnownShortcuts wellKnown = getWellKnownShortcuts(blueprintID);
		
		FileBasedUndoShortcutsDefinition usd = new FileBasedUndoShortcutsDefinition(){

			@Override
			protected File getIconForShortcut(File shortcut) {
				// Reports no icon file for any shortcut.
				return null;
			}

			@Override
			protected File backupFile(File file) throws IOException {				
				
				// createTempFile reserves a unique name; deleting the empty file frees that path
				// so copyAll can create the copy there.
				File tmp = File.createTempFile("pulse-shortcut", "backup");
				tmp.delete();
				copy(file, tmp);
				return tmp;
			}

			protected void copy(File file, File to) throws IOException {
				IStatus status = PlatformServices.getInstance().copyAll(file, to, null, new NullProgressMonitor());
				if (!status.isOK()){
					// An IOException carried by the status is rethrown as it is; any other cause
					// is wrapped in a new IOException.
					if (status.getException() instanceof IOException)
						throw (IOException) status.getException();
					IOException ioe = new IOException("Unable to copy directory");
					ioe.initCause(status.getException());
					throw ioe;
				}
			}

			@Override
			protected boolean deleteShortcut(File shortcut) {
				PlatformServices.getInstance().deleteAll(shortcut,  new NullProgressMonitor());
				
				File parent = shortcut.getParentFile();
				// The parent is removed only if it is a directory with no entries left. Success
				// means the shortcut path no longer exists.
				if (parent.isDirectory() && parent.listFiles().length == 0)
					parent.delete();
				
				return !shortcut.exists();
			}
			
		};
		usd.setBlueprintId(blueprintID);
		
		try {
			usd.backupShortcuts(wellKnown, monitor);
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not backup well known shortcuts for blueprint " + blueprintID));
		}
		
		return usd;
	}
	
	public void restoreShortcutDefinitions(IUndoShortcutsDefinition iusd, IProgressMonitor monitor) throws CoreException {
		// Accepts only the kind of definition that getUndoShortcutsDefinition returns.
		if (!(iusd instanceof FileBasedUndoShortcutsDefinition))
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not restore shortcuts"));
		refreshIfNeeded();
		FileBasedUndoShortcutsDefinition usd = (FileBasedUndoShortcutsDefinition) iusd;
		
		try {
			usd.restoreBackupShortcuts(monitor);
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not restore shortcuts", e));
		}				
	}
	
	//writes the icon unless it already carries the timestamp; returns null if writing fails
	private File setupIcon(File target, byte[] iconBytes, Date timestamp) {
		// A null timestamp becomes the current time, so the check below almost never matches and
		// the bytes are written.
		if (timestamp == null)
			timestamp = Calendar.getInstance().getTime();
		
		if (target.exists() && target.lastModified() == timestamp.getTime())
			return target;
		
		target.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(target);
			try {
				fos.write(iconBytes);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// Setting the file's modification time to the timestamp means a later call with the same
		// timestamp returns early. For example, timestamp 1000 ms and a file modified at 1000 ms
		// gives no write.
		target.setLastModified(timestamp.getTime());
		
		return target;		
	}

	@Override
	public boolean hasCoexistentProfile(String profilePath) {
		// A case-sensitive suffix match, so /Applications/Foo.app/Contents/Profile gives true.
		return profilePath.endsWith(".app/Contents/Profile");
	}

	@Override
	public File getUninstallerTarget(String blueprintID) {	
		// Returns null for a null or empty ID, an unknown ID, or when no uninstall bundle yields a
		// target.
		if (blueprintID == null || blueprintID.length() == 0)
			return null;
		refreshIfNeeded();
		
		WellKnownShortcuts wellKnown = blueprintToShortcuts.get(blueprintID);
		if (wellKnown == null)
			return null;		

		LINK_LOOKUP:
		for (File f : wellKnown.getUninstallShortcuts()){
			
			if (!f.exists())
				continue;
			
			File n = new File(f,"/Contents/MacOS/redirect-to-install");
			if (!n.exists())
				continue;

			
			
			BufferedReader reader = null;
			try {				
				reader = new BufferedReader(new FileReader(n));				
				String target = null;
				//the first line of the redirect script starting with a quote holds the target path
				while ((target = reader.readLine()) != null && !target.startsWith("\"")){
				}
				
				if (target == null)
					continue LINK_LOOKUP;
				
				if (target.charAt(0) != '"')
					continue LINK_LOOKUP;
				
				int finalIdx = target.indexOf('"', 1);
				if (finalIdx < 0)
					continue LINK_LOOKUP;
				
				// Takes the text between the first two quotes. For example,
				// "/opt/inst/one-uninstall" -x & gives /opt/inst/one-uninstall.
				target = target.substring(1, finalIdx);
				
				return new File(target);
			} catch (IOException e) {
				//try next
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {
						continue LINK_LOOKUP;
					}				
			}
		}
		
		return null;
	}

	public void removeUninstallerShortcut(String blueprintID) {
		
		if (blueprintID == null)
			return;
		refreshIfNeeded();
		
		// Keeps the map entry and the launch bundles, deleting only the uninstall bundles, then
		// persists.
		WellKnownShortcuts wellKnown = blueprintToShortcuts.get(blueprintID);
		if (wellKnown != null){
			deleteEmptyParentDirs(wellKnown.deleteUninstallShortcuts());									
			persist();
		}		
		
	}
	
}
