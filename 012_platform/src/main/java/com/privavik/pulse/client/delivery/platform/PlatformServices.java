/*
 * Implements the Windows side of the client's platform services on top of a native registry
 * library, and uses it to find installed Java runtimes, read the shared shell folders, manage
 * registry keys and values, and register or remove a per-user login entry. One instance is built
 * eagerly, and its constructor loads and initializes the native registry library before any
 * registry call can run. The public registry methods turn the platform-neutral WindowsRegistryKey
 * and WindowsRegistryValue into library objects through getRootKey, getRegistryKey and the two
 * mapType overloads. Most of them fail with IllegalArgumentException for an unmapped root and with
 * IllegalStateException when a registry call fails.
 */
package com.privavik.pulse.client.delivery.platform;

import ca.beq.util.win32.registry.RegistryException;
import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;
import ca.beq.util.win32.registry.Win32Exception;

import com.privavik.pulse.client.common.fileutil.DiskServices;
import com.privavik.pulse.client.common.fileutil.IDiskspace;
import com.privavik.pulse.client.common.fileutil.LibraryLoader;
import com.privavik.pulse.client.common.shortcut.AbstractPlatformServices;
import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.common.shortcut.JREDescription.JREArchitecture;
import com.privavik.pulse.client.common.shortcut.JREDescription.JREType;
import com.privavik.pulse.client.common.shortcut.WindowsRegistryRootKey;
import com.privavik.pulse.client.common.shortcut.autostart.IAutoStartPlatformServices;
import com.privavik.pulse.client.common.winregistry.IRegistryEnabledPlatformServices;
import com.privavik.pulse.client.common.winregistry.WindowsRegistryKey;
import com.privavik.pulse.client.common.winregistry.WindowsRegistryValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

@SuppressWarnings({ "restriction", "deprecation" })
public class PlatformServices extends AbstractPlatformServices implements
		IPlatformServices, IRegistryEnabledPlatformServices,
		IAutoStartPlatformServices {

	// Paths relative to a Java home, checked by containsJavaBinary; a home qualifies if any one of
	// them is a regular file.
	static String[] javaBinaryCandidates = {
		"bin/client/jvm.dll",
		"bin/server/jvm.dll",
		"bin/javaw.exe",
		"bin/java.exe"
	};
	
	// Built when the class initializes, so the native library is loaded before getInstance can
	// return.
	protected static final PlatformServices instance = new PlatformServices();

	public static final IPlatformServices getInstance() {
		return PlatformServices.instance;
	}

	private PlatformServices() {
		// Java binds a native library to the class loader of the class that calls System.load or
		// System.loadLibrary, so these overrides make that caller a class of this bundle.
		LibraryLoader libraryLoader = new LibraryLoader(
				Platform.getBundle("com.privavik.pulse.client.delivery.platform")) {
			@Override
			protected void systemLoadLibrary(String libName) throws UnsatisfiedLinkError {
				System.loadLibrary(libName);
			}
			@Override
			protected void systemLoad(String libName) throws UnsatisfiedLinkError {
				System.load(libName);
			}
		};
		libraryLoader.loadLibrary("jregistrykey");
		// Must follow loadLibrary; RegistryKey calls elsewhere in this class depend on this
		// initialization.
		RegistryKey.initialize("jregistrykey");
	}

	public boolean isRegistryKeyDefined(WindowsRegistryRootKey rootKey,
			String subKey) {
		// Null arguments and roots that getRootKey cannot map both yield false rather than an
		// exception.
		if (rootKey == null || subKey == null)
			return false;
		RootKey rk = getRootKey(rootKey);
		if (rk == null)
			return false;
		RegistryKey key = new RegistryKey(rk, subKey);
		return key.exists();
	}

	// Maps only HKEY_CURRENT_USER and HKEY_LOCAL_MACHINE; any other root gives null, which callers
	// treat as an invalid key.
	protected RootKey getRootKey(WindowsRegistryRootKey rootKey) {
		RootKey rk = null;
		if (rootKey == WindowsRegistryRootKey.HKEY_CURRENT_USER) {
			rk = ca.beq.util.win32.registry.RootKey.HKEY_CURRENT_USER;
		} else if (rootKey == WindowsRegistryRootKey.HKEY_LOCAL_MACHINE) {
			rk = ca.beq.util.win32.registry.RootKey.HKEY_LOCAL_MACHINE;
		}
		return rk;
	}

	@Override
	protected IDiskspace calculateDiskFreeNatively(File installationDir) {
		return DiskServices.calculateDiskspace(installationDir);
	}

	@Override
	public void loadLibraries() {
		DiskServices.initialize();
	}

	@Override
	public SortedSet<JREDescription> getAvailableSystemJREs(IProgressMonitor monitor) {
		// Eight ticks in total; each searchForVMs call that finishes its key reports one of them.
		final SubMonitor subMonitor = SubMonitor.convert(monitor, 8);
		// A sorted set, so entries that JREDescription's ordering treats as equal are kept once
		// even if found under several keys or views.
		final SortedSet<JREDescription> vms = new TreeSet<JREDescription>();
		try {
			for(JREArchitecture arch : JREArchitecture.values()) {
				vms.addAll(searchForVMs(new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\JavaSoft\\Java Runtime Environment"), arch, JREType.JRE, subMonitor));
				vms.addAll(searchForVMs(new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\JavaSoft\\Java Development Kit"), arch, JREType.JDK, subMonitor));
				vms.addAll(searchForVMs(new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\IBM\\Java2 Runtime Environment"), arch, JREType.JRE, subMonitor));
				vms.addAll(searchForVMs(new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\IBM\\Java Development Kit"), arch, JREType.JDK, subMonitor));
			}
		} catch (InterruptedException e) {
			// ignore
		}
		subMonitor.done();
		return vms;
	}

	// Each direct subkey of the given key is treated as one installed runtime, with the subkey
	// name as its version and its JavaHome value as its directory. A subkey is skipped if JavaHome
	// cannot be read as a string, the directory does not exist, or it holds none of the expected
	// binaries.
	private Set<JREDescription> searchForVMs(RegistryKey key, JREArchitecture arch, JREType type, SubMonitor monitor) throws InterruptedException {
		Set<JREDescription> vms = new HashSet<JREDescription>();
		try {
			// X86 reads the 32-bit registry view; every other architecture reads the 64-bit view.
			key.setArchMask(arch == JREArchitecture.X86 ? RegistryKey.ARCH_MASK_32_BIT : RegistryKey.ARCH_MASK_64_BIT);
			if(!key.exists()) {
				// A missing key reports no progress tick, so the monitor may end before all eight
				// ticks are used.
				return Collections.emptySet();
			}
			try {
				Iterator<RegistryKey> iterator = key.subkeys();
				while(iterator.hasNext()) {
					// Checked before each subkey, so a cancel stops the loop within one entry.
					if(monitor.isCanceled()) {
						throw new InterruptedException();
					}
					RegistryKey subkey = iterator.next();
					RegistryValue javaHomeValue;
					try {
						 javaHomeValue = subkey.getValue("JavaHome");
					} catch(Win32Exception e) {
						Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not get the value of JavaHome from " + key.getPath(), e);
						continue;
					}
					String javaHome;
					try {
						javaHome = javaHomeValue.getStringValue();
					} catch(Win32Exception e) {
						Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not get the string value of JavaHome from " + key.getPath(), e);
						continue;
					}
					File home = new File(javaHome);
					if(!home.exists() || !containsJavaBinary(home)) {
						continue;
					}
					String version = subkey.getName();
					vms.add(new JREDescription(home, version, arch, type));
				}
			} catch (Win32Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not get the subkeys of " + key.getPath(), e);
			}
			monitor.worked(1);
		} catch (InterruptedException e) {
			throw e;
		} catch(Throwable e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not search for vm under " + key.getPath(), e);
		}
		return vms;
	}
	
	// The common folders are the "Common ..." values of the machine's Shell Folders key, such as
	// Common Desktop and Common Programs.
	@Override
	public List<File> getCommonDirectories() {
		List<File> directories = new ArrayList<File>();
		RegistryKey key = new RegistryKey(RootKey.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
		// A missing Shell Folders key gives an empty list, not an error.
		if (!key.exists())
			return directories;
		Iterator<?> values = key.values();
		while (values.hasNext()) {
			RegistryValue value = (RegistryValue) values.next();
			// The prefix test is case-sensitive, and each matching value is read as a string path.
			if (value.getName().startsWith("Common"))
				directories.add(new File(value.getStringValue()));
		}
		return directories;
	}

	private boolean containsJavaBinary(File file) {
		for(String binCandidate : javaBinaryCandidates) {
			File javaBinary = new File(file, binCandidate);
			if(javaBinary.isFile()) {
				return true;
			}
		}
		return false;		
	}

	// The key's root and path are handed to the two-argument overload, so a null path gives false.
	public boolean isRegistryKeyDefined(WindowsRegistryKey key) {
		return isRegistryKeyDefined(key.getRootKey(), key.getPath());
	}

	// Returns true only when this call created the key and false when it was already there.
	public boolean createRegistryKeyIfNeeded(WindowsRegistryKey key) {
		RegistryKey rk = getRegistryKey(key);
		if (rk == null)
			throw new IllegalArgumentException("Invalid registry key: " + key);

		try {
			if (rk.exists())
				return false; // already exists
		} catch (RegistryException e) {
			throw new IllegalStateException(
					"Unable to check existence of registry key: " + key, e);
		}

		try {
			rk.create();
			return true;
		} catch (RegistryException e) {
			throw new IllegalStateException(
					"Unable to create registry key: " + key, e);
		}
	}

	// Returns true only when this call deleted the key and false when it did not exist.
	public boolean deleteRegistryKeyIfExists(WindowsRegistryKey key) {
		RegistryKey rk = getRegistryKey(key);
		if (rk == null)
			throw new IllegalArgumentException("Invalid registry key: " + key);

		try {
			if (!rk.exists())
				return false; // doesn't exist
		} catch (RegistryException e) {
			throw new IllegalStateException(
					"Unable to check existence of registry key: " + key, e);
		}

		try {
			rk.delete();
			return true;
		} catch (RegistryException e) {
			throw new IllegalStateException(
					"Unable to delete registry key: " + key, e);
		}
	}

	// The key must already exist. The write is skipped and false returned when an equal value is
	// stored under the same name; true means a write happened.
	public boolean setRegistryValue(WindowsRegistryKey key,
			WindowsRegistryValue value) {
		RegistryKey rk = getRegistryKey(key);
		if (rk == null)
			throw new IllegalArgumentException("Invalid registry key: " + key);
		try {
			if (!rk.exists())
				throw new IllegalStateException(
						"Unable to set values on non-existent registry key: "
								+ key
								+ "; you must create the registry key first");
		} catch (RegistryException e) {
			throw new IllegalStateException(
					"Unable to check existence of registry key: " + key, e);
		}

		// Converts the type to the library's enum; a type without a case in mapType comes back as
		// null.
		ValueType vt = mapType(value);

		RegistryValue jrv = new RegistryValue(value.getName(), vt, value
				.getData());
		try {
			RegistryValue existingValue = rk.getValue(jrv.getName());
			if (existingValue != null && existingValue.equals(jrv))
				return false; // value unchanged
		} catch (RegistryException e) {
			// ignore, just update
		}

		try {
			rk.setValue(jrv);
			return true;
		} catch (RegistryException e) {
			throw new IllegalStateException(
					"Unable to set value " + key.getName() + " on registry key: "
							+ key, e);
		}
	}

	// The key must exist. The method returns null when the value is absent, otherwise a copy with
	// its type converted back to the platform-neutral enum.
	public WindowsRegistryValue getRegistryValue(WindowsRegistryKey key,
			String valueName) {
		RegistryKey rk = getRegistryKey(key);
		if (rk == null)
			throw new IllegalArgumentException("Invalid registry key: " + key);
		try {
			if (!rk.exists())
				throw new IllegalStateException(
						"Unable to set values on non-existent registry key: "
								+ key
								+ "; you must create the registry key first");
		} catch (RegistryException e) {
			throw new IllegalStateException(
					"Unable to check existence of registry key: " + key, e);
		}

		try {
			if (!rk.hasValue(valueName))
				return null;
		} catch (RegistryException e) {
			throw new IllegalStateException("Unable to check existence of value "
					+ key.getName() + " on registry key: " + key, e);
		}

		try {
			RegistryValue regValue = rk.getValue(valueName);
			return new WindowsRegistryValue(regValue.getName(),
					mapType(regValue.getType()), regValue.getData());
		} catch (RegistryException e) {
			throw new IllegalStateException("Unable to get value "
					+ key.getName() + " from registry key: " + key, e);
		}
	}

	// Returns null for a root getRootKey cannot map; every public caller turns that into
	// IllegalArgumentException.
	protected RegistryKey getRegistryKey(WindowsRegistryKey key) {
		RootKey rootKey = getRootKey(key.getRootKey());
		if (rootKey == null)
			return null;

		return new RegistryKey(rootKey, key.getPath());
	}

	// One case per type, each mapping to the library constant of the same name; types without a
	// case return null.
	protected ValueType mapType(WindowsRegistryValue value) {
		ValueType vt = null;
		switch (value.getType()) {

		case REG_NONE:
			vt = ca.beq.util.win32.registry.ValueType.REG_NONE;
			break;

		case REG_SZ:
			vt = ca.beq.util.win32.registry.ValueType.REG_SZ;
			break;
		case REG_EXPAND_SZ:
			vt = ca.beq.util.win32.registry.ValueType.REG_EXPAND_SZ;
			break;
		case REG_BINARY:
			vt = ca.beq.util.win32.registry.ValueType.REG_BINARY;
			break;
		case REG_DWORD:
			vt = ca.beq.util.win32.registry.ValueType.REG_DWORD;
			break;
		case REG_DWORD_BIG_ENDIAN:
			vt = ca.beq.util.win32.registry.ValueType.REG_DWORD_BIG_ENDIAN;
			break;
		case REG_DWORD_LITTLE_ENDIAN:
			vt = ca.beq.util.win32.registry.ValueType.REG_DWORD_LITTLE_ENDIAN;
			break;
		case REG_LINK:
			vt = ca.beq.util.win32.registry.ValueType.REG_LINK;
			break;
		case REG_MULTI_SZ:
			vt = ca.beq.util.win32.registry.ValueType.REG_MULTI_SZ;
			break;
		case REG_RESOURCE_LIST:
			vt = ca.beq.util.win32.registry.ValueType.REG_RESOURCE_LIST;
			break;
		case REG_FULL_RESOURCE_DESCRIPTOR:
			vt = ca.beq.util.win32.registry.ValueType.REG_FULL_RESOURCE_DESCRIPTOR;
			break;
		case REG_RESOURCE_REQUIREMENTS_LIST:
			vt = ca.beq.util.win32.registry.ValueType.REG_RESOURCE_REQUIREMENTS_LIST;
			break;
		case REG_QWORD:
			vt = ca.beq.util.win32.registry.ValueType.REG_QWORD;
			break;
		}
		return vt;
	}

	// The reverse mapping, tested by identity against each library constant; an unmatched type
	// returns null.
	protected WindowsRegistryValue.ValueType mapType(ValueType type) {
		WindowsRegistryValue.ValueType vt = null;

		if (type == ValueType.REG_NONE) {
			vt = WindowsRegistryValue.ValueType.REG_NONE;
		}
		if (type == ValueType.REG_SZ) {
			vt = WindowsRegistryValue.ValueType.REG_SZ;
		}
		if (type == ValueType.REG_EXPAND_SZ) {
			vt = WindowsRegistryValue.ValueType.REG_EXPAND_SZ;
		}
		if (type == ValueType.REG_BINARY) {
			vt = WindowsRegistryValue.ValueType.REG_BINARY;
		}
		if (type == ValueType.REG_DWORD) {
			vt = WindowsRegistryValue.ValueType.REG_DWORD;
		}
		if (type == ValueType.REG_DWORD_BIG_ENDIAN) {
			vt = WindowsRegistryValue.ValueType.REG_DWORD_BIG_ENDIAN;
		}
		if (type == ValueType.REG_DWORD_LITTLE_ENDIAN) {
			vt = WindowsRegistryValue.ValueType.REG_DWORD_LITTLE_ENDIAN;
		}
		if (type == ValueType.REG_LINK) {
			vt = WindowsRegistryValue.ValueType.REG_LINK;
		}
		if (type == ValueType.REG_MULTI_SZ) {
			vt = WindowsRegistryValue.ValueType.REG_MULTI_SZ;
		}
		if (type == ValueType.REG_RESOURCE_LIST) {
			vt = WindowsRegistryValue.ValueType.REG_RESOURCE_LIST;
		}
		if (type == ValueType.REG_FULL_RESOURCE_DESCRIPTOR) {
			vt = WindowsRegistryValue.ValueType.REG_FULL_RESOURCE_DESCRIPTOR;
		}
		if (type == ValueType.REG_RESOURCE_REQUIREMENTS_LIST) {
			vt = WindowsRegistryValue.ValueType.REG_RESOURCE_REQUIREMENTS_LIST;
		}
		if (type == ValueType.REG_QWORD) {
			vt = WindowsRegistryValue.ValueType.REG_QWORD;
		}
		return vt;
	}

	// Lists only direct subkeys, rebuilding each as a WindowsRegistryKey from its own root and
	// path.
	@SuppressWarnings("unchecked")
	public Set<WindowsRegistryKey> getSubKeys(WindowsRegistryKey key) {
		Set<WindowsRegistryKey> result = new HashSet<WindowsRegistryKey>();
		RegistryKey parent = getRegistryKey(key);
		if (parent == null)
			throw new IllegalArgumentException("Invalid registry key: " + key);
		// This call sits outside any try block, so a library failure here reaches the caller
		// unwrapped.
		Iterator<RegistryKey> it = parent.subkeys();
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof RegistryKey) {
				RegistryKey rk = (RegistryKey) object;
				RootKey rootKey = rk.getRootKey();
				WindowsRegistryRootKey windowsRootKey = null;
				for (WindowsRegistryRootKey k : WindowsRegistryRootKey.values()) {
					// The library root's upper-cased string form must equal a
					// WindowsRegistryRootKey constant name; subkeys whose root matches none are
					// left out.
					if (rootKey.toString().toUpperCase().equals(k.name())) {
						windowsRootKey = k;
						break;
					}
				}
				if (windowsRootKey != null)
					result.add(new WindowsRegistryKey(windowsRootKey, rk
							.getPath()));
			}
		}
		return result;
	}

	// The key must exist. Returns false when the value is absent; otherwise it deletes the value
	// and returns true only if a second check finds it gone.
	public boolean deleteRegistryValueIfExist(WindowsRegistryKey key,
			String valueName) {
		RegistryKey rk = getRegistryKey(key);
		if (rk == null)
			throw new IllegalArgumentException("Invalid registry key: " + key);
		try {
			if (!rk.exists())
				throw new IllegalStateException(
						"Unable to set values on non-existent registry key: "
								+ key
								+ "; you must create the registry key first");
		} catch (RegistryException e) {
			throw new IllegalStateException(
					"Unable to check existence of registry key: " + key, e);
		}

		try {
			if (!rk.hasValue(valueName))
				return false;
		} catch (RegistryException e) {
			throw new IllegalStateException("Unable to check existence of value "
					+ valueName + " on registry key: " + key, e);
		}

		// No RegistryException handler wraps this call, so a failed delete propagates as the
		// library throws it.
		rk.deleteValue(valueName);
		try {
			if (!rk.hasValue(valueName))
				return true;
			else
				return false;
		} catch (RegistryException e) {
			throw new IllegalStateException("Unable to delete of value "
					+ valueName + " on registry key: " + key, e);
		}
	}

	// Writes appPath as a string value under a fixed value name in the current user's Run key;
	// appName is not used.
	@Override
	public void addLoginItem(String appName, String appPath) throws Exception {
		WindowsRegistryKey key = new WindowsRegistryKey(
				WindowsRegistryRootKey.HKEY_CURRENT_USER,
				"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run");
		// The first path is tried, then the same path with different letter case; the first path
		// is created only when neither is defined.
		if (!isRegistryKeyDefined(key)) {
			WindowsRegistryKey altKey = new WindowsRegistryKey(
					WindowsRegistryRootKey.HKEY_CURRENT_USER,
					"Software\\Microsoft\\Windows\\CurrentVersion\\Run");
			if (isRegistryKeyDefined(altKey)) {
				key = altKey;
			} else {
				createRegistryKeyIfNeeded(key);
			}
		}
		WindowsRegistryValue rV = new WindowsRegistryValue();
		rV.setType(WindowsRegistryValue.ValueType.REG_SZ);
		rV.setName("sdc signing");
		rV.setData(appPath);
		// The boolean from setRegistryValue is ignored, so rewriting an equal value is not an
		// error.
		setRegistryValue(key, rV);
	}

	// Finds the Run key the same way addLoginItem does, creating it if neither spelling is
	// defined, then removes the value that addLoginItem writes.
	@Override
	public void removeLoginItem(String appName, String appPath)
			throws Exception {
		WindowsRegistryKey key = new WindowsRegistryKey(
				WindowsRegistryRootKey.HKEY_CURRENT_USER,
				"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run");
		if (!isRegistryKeyDefined(key)) {
			WindowsRegistryKey altKey = new WindowsRegistryKey(
					WindowsRegistryRootKey.HKEY_CURRENT_USER,
					"Software\\Microsoft\\Windows\\CurrentVersion\\Run");
			if (isRegistryKeyDefined(altKey)) {
				key = altKey;
			} else {
				createRegistryKeyIfNeeded(key);
			}
		}
		// A missing value is not an error here, because the false result is ignored.
		deleteRegistryValueIfExist(key, "sdc signing");
	}

}
