/*
 * Tracks the build state of each admin console installer platform and picks the installer file to
 * serve for a platform. A single instance is created eagerly and shared. Its state map is guarded
 * by synchronizing on the map itself. Installer lookup refuses to return anything unless the
 * platform is marked BUILT. It then scans the installers directory for files whose names contain
 * the platform designator and chooses one by packaging preference and file extension.
 */
package com.privavik.pulse.server.delivery.ws.installer;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AdminConsoleInstallerService {
	
	/**
	 * Created in the static initializer, so it exists before any caller can use getInstance.
	 */
	private static final AdminConsoleInstallerService instance;
	
	static {
		instance = new AdminConsoleInstallerService();
	}

	public enum AdminConsoleInstallerState {
		UNKNOWN, BUILT, BUILDING
	}
	
	public enum PackagingPreference {
		NATIVE, COMPRESSED
	}
	
	public static AdminConsoleInstallerService getInstance() {
		return instance;
	}
	
	private Map<AdminConsolePlatform, AdminConsoleInstallerState> installerStates;
	private File installersBase;
	
	private AdminConsoleInstallerService() {
		// Every platform starts as UNKNOWN, so getInstallerState never returns null for a known
		// platform.
		installerStates = new HashMap<AdminConsolePlatform, AdminConsoleInstallerState>();
		for (AdminConsolePlatform p : AdminConsolePlatform.values()) {
			installerStates.put(p, AdminConsoleInstallerState.UNKNOWN);
		}
		
		// Resolved once at construction from the directory service's data dir; later changes to
		// that dir are not seen.
		installersBase = new File(AdminConsoleDirectoryService.getInstance().getDataDir(), "artifacts/admin-console/installers"); //$NON-NLS-1$
	}

	private boolean isInstallerFor(AdminConsolePlatform os, File installerFile) {
		// Plain substring match on the file name, case-sensitive.
		if (installerFile.getName().indexOf(os.getInstallerFilePlatformDesignator()) >= 0)
			return true;
		return false;
	}

	public String getAdminConsoleInstallerUrl(File installerFile) {
		// Only the file name is used; the URL path does not include the directory.
		return DeliveryURLService.getURLTo(WSType.DLADMIN, "console/" + installerFile.getName()); //$NON-NLS-1$
	}

	public File getBaseInstallersDirectory() {
		return installersBase;
	}

	public AdminConsoleInstallerState getInstallerState(AdminConsolePlatform platform) {
		synchronized (installerStates) {
			return installerStates.get(platform);
		}
	}

	public void setState(AdminConsolePlatform platform, AdminConsoleInstallerState state) {
		synchronized (installerStates) {
			installerStates.put(platform, state);
		}
	}
	
	public void setAllStates(AdminConsoleInstallerState state) {
		synchronized (installerStates) {
			for (AdminConsolePlatform p : AdminConsolePlatform.values()) {
				installerStates.put(p, state);
			}
		}
	}
	
	/**
	 * Get the requested admin console installer for the OS.  If there is an installer of the requested type for the requested platform, that's
	 * returned.  Otherwise, if there is an installer of a non-requested type, that type is returned.
	 */
	public File getAdminConsoleInstallerFor(AdminConsolePlatform os, PackagingPreference pref) {
		if (AdminConsoleInstallerState.BUILT != getInstallerState(os)) {
			return null;
		}
		
		// Returns null if the directory is absent. listFiles can also return null on an I/O error,
		// which is checked next.
		if (!installersBase.isDirectory()) {
			return null;
		}
		
		File[] installers = installersBase.listFiles();
		if (installers == null) {
			return null;
		}
		
		File secPref = null;
		// A file with a preferred extension is returned at once. A match with the other kind is
		// kept as a fallback, and the last such file in listing order wins. Files with any other
		// extension are ignored. For example, with COMPRESSED and files a-windows.exe and
		// a-windows.tgz, the .tgz is returned whatever the listing order.
		for (File installerFile : installers) {
			String fn = installerFile.getName();
			if (!isInstallerFor(os, installerFile))
				continue;
			
			switch (pref) {
			case COMPRESSED:
				if (fn.endsWith(".tgz")) { //$NON-NLS-1$
					return installerFile;
				}
				if (fn.endsWith(".exe") || fn.endsWith(".dmg") || fn.endsWith(".run")) { //$NON-NLS-1$  //$NON-NLS-3$   //$NON-NLS-2$
					secPref = installerFile;
				}
				break;
				
			case NATIVE:
				if (fn.endsWith(".exe") || fn.endsWith(".dmg") || fn.endsWith(".run")) { //$NON-NLS-1$  //$NON-NLS-3$   //$NON-NLS-2$
					return installerFile;
				}
				if (fn.endsWith(".tgz")) { //$NON-NLS-1$
					secPref = installerFile;
				}
				break;
			}
		}
		
		if (secPref != null)
			return secPref;
		
		return null;
	}
}
