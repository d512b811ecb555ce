/*
 * Keeps a per-user properties file in the home directory that maps installation GUIDs to absolute
 * installation directories, and finds a server installation from that file, a Windows service
 * registry entry or a Linux init script. Each read or write reloads the whole file, so nothing but
 * the file location is held between calls, and writers load, change and save the full map. GUIDs
 * first pass through calculateEffectiveGUID, so a system property can keep each user's entries
 * apart. Profile lookups compare stored paths against a set of equivalent spellings, which on
 * macOS also includes app bundle forms.
 */
package com.privavik.pulse.installer.runtime;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.WindowsRegistryRootKey;
import com.privavik.pulse.client.common.winregistry.IRegistryEnabledPlatformServices;
import com.privavik.pulse.client.common.winregistry.WindowsRegistryKey;
import com.privavik.pulse.client.common.winregistry.WindowsRegistryValue;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;

public class DeliveryCenterRegistry {

	/**
	 * Name of the system property whose value, when set, is prepended with a hyphen to each GUID
	 * key.
	 */
	private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";
	
	private static DeliveryCenterRegistry instance;

	private static final String REGISTRY_FILE_NAME = ".deliverycenter.installs";
	
	private File registryFile;
	
	/**
	 * Creates the single instance on first call, and that fixes the registry file location from
	 * the user home at that moment.
	 */
	public static DeliveryCenterRegistry getInstance() {
		if (instance == null) {
			instance = new DeliveryCenterRegistry();
		}
		return instance;
	}
	
	private DeliveryCenterRegistry() {
		this.registryFile = new File(OSServices.getUserHome(), REGISTRY_FILE_NAME);
	}
	
	/**
	 * Returns null when the file is absent or has no entry for the effective GUID, and the stored
	 * path is not checked for existence. Example: with prefix "alice" and guid "x", the key
	 * "alice-x" is looked up.
	 */
	public File getInstallationPath(String guid) throws IOException {

		guid = calculateEffectiveGUID(guid);
		
		SortedProperties props = new SortedProperties();
		if (registryFile.exists())
			props.load(registryFile);
		String path = props.getProperty(guid);
		if (path == null)
			return null;
		return new File(path);
	}
	
	/**
	 * Returns the registered path at once only if it is an existing directory, then tries the
	 * OS-specific service locations.
	 */
	public File getServerInstallationPath() throws IOException {
		// check explicitly registered path
		File registeredPath = getInstallationPath("delivery.center.server");
		if (registeredPath != null && registeredPath.isDirectory())
			return registeredPath;
		
		// check known placement for windows service
		if ("win32".equals(Platform.getOS())) {
			IPlatformServices pServices = PlatformServices.getInstance();
			if (pServices instanceof IRegistryEnabledPlatformServices) {
				IRegistryEnabledPlatformServices regServices = (IRegistryEnabledPlatformServices) pServices;
				try {
					WindowsRegistryKey key = new WindowsRegistryKey(WindowsRegistryRootKey.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Services\\genuitec_sdc");
					if (regServices.isRegistryKeyDefined(key)) {
						WindowsRegistryValue imagePathValue = regServices.getRegistryValue(key, "ImagePath");
						if (imagePathValue != null) {
							String imagePathStr = imagePathValue.getStringValue();
							// ImagePath points at the service executable, so two parent steps are
							// taken: "C:\sdc\bin\svc.exe" gives "C:\sdc".
							return new File(imagePathStr).getParentFile().getParentFile();
						}
					}
				} catch (Exception e) {
					InstallLog.install().log(Level.WARNING, "An unexpected error occurred while reading windows registry key: HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\genuitec_sdc", e);
				}
			}
		}
		
		// check known placement for linux service
		if ("linux".equals(Platform.getOS())) {
			File initContentFile = new File("/etc/init.d/privavik-sdc");
			if (initContentFile.isFile()) {
				try {
					BufferedReader reader = new BufferedReader(new FileReader(initContentFile));
					try {
						String line;
						while ((line = reader.readLine()) != null) {
							line = line.trim();
							// The first absolute BASEDIR value wins and its parent is returned, so
							// "BASEDIR=/opt/sdc/server" gives /opt/sdc; relative values are
							// skipped and scanning continues.
							if (line.startsWith("BASEDIR=")) {
								String basedir = line.substring("BASEDIR=".length()).trim();
								File basedirFile = new File(basedir);
								if (basedirFile.isAbsolute()) {
									return basedirFile.getParentFile();
								}
							}
						}
					} finally {
						// Runs even when a match returns from inside the loop, so the reader is
						// closed on every path.
						reader.close();
					}
				} catch (Exception e) {
					InstallLog.install().log(Level.WARNING, "An unexpected error occurred while reading /etc/init.d/privavik to infer server installation directory", e);
				}
			}
		}
		
		// Reached when no OS lookup succeeded; the value may be null or a registered path that is
		// not a directory.
		return registeredPath;
	}
	
	public void setInstallationPath(String guid, File installationPath) throws IOException {

		guid = calculateEffectiveGUID(guid);

		SortedProperties props = new SortedProperties();
		if (registryFile.exists())
			props.load(registryFile);
		// Replaces any existing entry for the same key, and the stored value is absolute so that
		// isInUse can compare it against getAbsolutePath strings.
		props.put(guid, installationPath.getAbsolutePath());
		props.save(registryFile, "Written by Delivery Center");
	}
	
	public void removeGuid(String guid) throws IOException {
		
		guid = calculateEffectiveGUID(guid);

		SortedProperties props = new SortedProperties();
		// Nothing is written when the file is absent; an unknown key still causes the unchanged
		// map to be saved.
		if (registryFile.exists()) {
			props.load(registryFile);
			props.remove(guid);
			props.save(registryFile, "Written by Delivery Center");
		}
	}
	
	/**
	 * The method automatically adds and returns a prefix to the GUID that identifies the registered applications 
	 * installation, if the system property with name {@link #USER_PREFIX} is set. Otherwise the method 
	 * returns the given GUID value unchanged. 
	 * @param guid to apply the prefix to
	 * @return the effective GUID to be used while registering the installation in the Delivery Centers installations
	 * registry.
	 */
	private String calculateEffectiveGUID(String guid) {
		// Example: property "bob" turns guid "delivery.center.server" into
		// "bob-delivery.center.server".
		String user_prefix = System.getProperty(USER_PREFIX);
		if (user_prefix != null) {
			guid = user_prefix+"-"+guid;
		}
		return guid;
	}

	/**
	 * Returns true when any stored value equals one of the candidate spellings. Matching is exact
	 * string equality, so a different case or a trailing separator does not match. Read failures
	 * are logged and reported as false.
	 */
	public boolean isInUse(File profileFile) {
		Set possiblePathRepresentations = new HashSet();
		possiblePathRepresentations.add(profileFile.getAbsolutePath());
		
		// Example: profile /Apps/Foo adds /Apps/Foo.app, /Apps/Foo/Foo.app/Contents/Profile and
		// /Apps/Foo.app/Contents/Profile as candidates.
		if ("macosx".equals(Platform.getOS()) 
				&& !profileFile.getAbsolutePath().endsWith(".app/Contents/Profile") 
				&& !profileFile.getName().endsWith(".app")) {
			// if the profile path was provided independently of the bundle, then try variants
			// of it with and without the .app and/or Contents/Profile components
			possiblePathRepresentations.add(new File(profileFile.getParentFile(), profileFile.getName() + ".app").getAbsolutePath());
			possiblePathRepresentations.add(new File(profileFile.getParentFile(), profileFile.getName() + "/" + profileFile.getName() + ".app/Contents/Profile").getAbsolutePath());
			possiblePathRepresentations.add(new File(profileFile.getParentFile(), profileFile.getName() + ".app/Contents/Profile").getAbsolutePath());
		}
		
		if (registryFile.exists()) {
			try {
				SortedProperties props = new SortedProperties();
				props.load(registryFile);
				for (Iterator it = props.values().iterator(); it.hasNext(); ) {
					String currentProps = (String)it.next();
					if (possiblePathRepresentations.contains(currentProps))
						return true;
				}
			} catch (Exception e) {
				InstallLog.io().log(Level.WARNING, "Unable to read delivery center registry while it appears to be on disk: " + e);
			}
		}
		return false;
	}
	
	/**
	 * Uses the same candidate spellings as isInUse to find entries by stored path rather than by
	 * GUID; failures are logged, not thrown.
	 */
	public void removeGuid(File profileFile) {
		Set possiblePathRepresentations = new HashSet();
		possiblePathRepresentations.add(profileFile.getAbsolutePath());
		
		if ("macosx".equals(Platform.getOS()) 
				&& !profileFile.getAbsolutePath().endsWith(".app/Contents/Profile") 
				&& !profileFile.getName().endsWith(".app")) {
			// if the profile path was provided independently of the bundle, then try variants
			// of it with and without the .app and/or Contents/Profile components
			possiblePathRepresentations.add(new File(profileFile.getParentFile(), profileFile.getName() + ".app").getAbsolutePath());
			possiblePathRepresentations.add(new File(profileFile.getParentFile(), profileFile.getName() + "/" + profileFile.getName() + ".app/Contents/Profile").getAbsolutePath());
			possiblePathRepresentations.add(new File(profileFile.getParentFile(), profileFile.getName() + ".app/Contents/Profile").getAbsolutePath());
		}
		
		if (registryFile.exists()) {
			try {
				SortedProperties props = new SortedProperties();
				props.load(registryFile);
				// Keys are chosen by the path they map to, so any GUID registered for one of the
				// candidate paths is a match.
				for (Iterator it = props.keySet().iterator(); it.hasNext(); ) {
					String key = (String)it.next();
					if (possiblePathRepresentations.contains(props.getProperty(key))) {
						props.remove(key);
					}
					props.save(registryFile, "Written by Delivery Center");
				}
			} catch (Exception e) {
				InstallLog.io().log(Level.WARNING, "Unable to read delivery center registry while it appears to be on disk: " + e);
			}
		}
	}
}
