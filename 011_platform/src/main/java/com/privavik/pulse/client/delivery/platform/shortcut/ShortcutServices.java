/*
 * Manages Windows desktop and Start-menu shortcuts for installed blueprints, and the per-user
 * Add/Remove Programs entry in the registry. A lazily created single instance loads the native
 * shortcut and registry libraries once. After that, syncShortcuts turns each ShortcutDefinition
 * into a CreateShortcutRequest, writes or updates the .lnk file through JShellLink, and records
 * the resulting file in the inherited per-blueprint WellKnownShortcuts mapping. Most entry points
 * call refreshIfNeeded before reading that mapping, and syncShortcuts and deleteShortcuts call
 * persist after changing it. Registry data lives under HKEY_CURRENT_USER, and registerAddRemove
 * and unregisterAddRemove report registry failures as WARNING statuses rather than throwing.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import com.privavik.pulse.client.common.fileutil.ChecksumUtil;
import com.privavik.pulse.client.common.shortcut.AbstractShortcutServices;
import com.privavik.pulse.client.common.shortcut.AddRemoveDefinition;
import com.privavik.pulse.client.common.shortcut.FileBasedUndoShortcutsDefinition;
import com.privavik.pulse.client.common.shortcut.IShortcutServices;
import com.privavik.pulse.client.common.shortcut.IUndoShortcutsDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutSyncResult;
import com.privavik.pulse.client.common.shortcut.ShortcutSyncResultAction;
import com.privavik.pulse.client.common.shortcut.WellKnownShortcuts;
import com.privavik.pulse.client.common.fileutil.LibraryLoader;
import com.privavik.pulse.client.delivery.platform.internal.Win32Shortcut;
import com.privavik.pulse2.common.util.OSServices;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jimmc.jshortcut.JShellLink;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ShortcutServices extends AbstractShortcutServices
{

	/**
	 * Parent key for all uninstall entries; registerAddRemove creates it first if it is missing,
	 * so the per-product subkey below it can be created.
	 */
	private final static String UNINSTALL_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall"; //$NON-NLS-1$
	/**
	 * Same path with a trailing backslash, so appending a key suffix directly yields the
	 * per-product subkey path.
	 */
	private final static String UNINSTALL_KEY_PREFIX = "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"; //$NON-NLS-1$

	/**
	 * Created on the first getDefault call and reused afterwards, so the native libraries are
	 * loaded only once.
	 */
	private static IShortcutServices instance;
	/**
	 * Used both to find the bundle that ships the native libraries and as the plug-in id on
	 * returned statuses.
	 */
	private static final String PLUGIN_ID = "com.privavik.pulse.client.delivery.platform";

	public static IShortcutServices getDefault()
	{
		if (instance == null)
			instance = new ShortcutServices();
		return instance;
	}

	/**
	 * Both native libraries must be loaded, and RegistryKey initialised, before any JShellLink or
	 * RegistryKey call in this class works; the inherited load() runs only after that.
	 */
	private ShortcutServices()
	{
		// The anonymous subclass routes the loader's load calls to System.loadLibrary and
		// System.load, resolving libraries from this plug-in's bundle.
		LibraryLoader loader = new LibraryLoader(Platform.getBundle(PLUGIN_ID))
		{
			protected void systemLoadLibrary(String libraryName)
					throws UnsatisfiedLinkError
			{
				System.loadLibrary(libraryName);
			}

			protected void systemLoad(String libraryPath)
					throws UnsatisfiedLinkError
			{
				System.load(libraryPath);
			}
		};
		loader.loadLibrary("jshortcut");
		loader.loadLibrary("jregistrykey");
		RegistryKey.initialize("jregistrykey");

		load();
	}

	@Override
	public IStatus registerAddRemove(AddRemoveDefinition def)
	{
		// A null definition is a caller error and throws, whereas an empty key suffix only yields
		// a WARNING status further down.
		if (def == null)
			throw new IllegalStateException("definition cannot be null");

		String keySuffix = def.getKeySuffix();
		if(keySuffix!=null && keySuffix.length()!=0)
		{
			// stage and valueID are updated before each registry step, so the log message in the
			// catch block names the key and value that was being written when the failure
			// happened.
			String stage = "unknown";
			String valueID = "unknown";
			
			try
			{
				stage = UNINSTALL_KEY;
				
				RegistryKey uninstallKey = new RegistryKey(RootKey.HKEY_CURRENT_USER, UNINSTALL_KEY);
				if(!uninstallKey.exists())
				{
					uninstallKey.create();
				}
				
				stage = UNINSTALL_KEY_PREFIX + keySuffix;
				
				RegistryKey thisKey = 
					new RegistryKey(RootKey.HKEY_CURRENT_USER, UNINSTALL_KEY_PREFIX + keySuffix);
				
				// A missing subkey is created only when there is an uninstall path to record;
				// without one the method returns OK and leaves the registry untouched.
				if(!thisKey.exists())
				{
					// Fail silently - no uninstall path to set/write anyway
					if(def.getUninstallPath()==null)
					{
						return Status.OK_STATUS;
					}
					thisKey.create();
				}
				
				// Each optional string is written only when non-null, so a null field keeps
				// whatever value the key already holds instead of clearing it.
				String displayName=null;
				if((displayName = def.getDisplayName())!=null)
				{
					valueID = "DisplayName";
					thisKey.setValue(new RegistryValue("DisplayName", ValueType.REG_SZ, displayName));
				}
				String displayIcon=null;
				if((displayIcon = def.getDisplayIcon())!=null)
				{
					valueID = "DisplayIcon";
					thisKey.setValue(new RegistryValue("DisplayIcon", ValueType.REG_SZ, displayIcon));
				}
				String uninstallPath=null;
				if((uninstallPath = def.getUninstallPath())!=null)
				{
					valueID = "UninstallString";
					thisKey.setValue(new RegistryValue("UninstallString", ValueType.REG_EXPAND_SZ, uninstallPath));
				}
				String installPath = null;
				if((installPath = def.getInstallPath())!=null)
				{
					valueID = "InstallLocation";
					thisKey.setValue(new RegistryValue("InstallLocation", ValueType.REG_EXPAND_SZ, installPath));
				}
				String publisher=null;
				if((publisher = def.getPublisher())!=null)
				{
					valueID = "Publisher";
					thisKey.setValue(new RegistryValue("Publisher", ValueType.REG_SZ, publisher));
				}
				String displayVersion=null;
				if((displayVersion = def.getDisplayVersion())!=null)
				{
					valueID = "DisplayVersion";
					thisKey.setValue(new RegistryValue("DisplayVersion", ValueType.REG_SZ, displayVersion));
				}
				String helpLink= null;
				if((helpLink = def.getHelpLink())!=null)
				{
					valueID = "HelpLink";
					thisKey.setValue(new RegistryValue("HelpLink", ValueType.REG_EXPAND_SZ, helpLink));
				}
				String helpTel = null;
				if((helpTel = def.getHelpTelephone())!=null)
				{
					valueID = "HelpTelephone";
					thisKey.setValue(new RegistryValue("HelpTelephone", ValueType.REG_SZ, helpTel));
				}
				String readmeLocation= null;
				if((readmeLocation = def.getReadmeLocation())!=null)
				{
					valueID = "Readme";
					thisKey.setValue(new RegistryValue("Readme", ValueType.REG_SZ, readmeLocation));
				}
				String comments=null;
				if((comments = def.getComments())!=null)
				{
					valueID = "Comments";
					thisKey.setValue(new RegistryValue("Comments", ValueType.REG_SZ, comments));
				}
				String urlInfoAbout= null;
				if((urlInfoAbout = def.getUrlInfoAbout())!=null)
				{
					valueID = "URLInfoAbout";
					thisKey.setValue(new RegistryValue("URLInfoAbout", ValueType.REG_SZ, urlInfoAbout));
				}
				
				
				// Negative version numbers mean "not set" and are skipped; for example, major 2
				// and minor -1 writes only VersionMajor = 2 as a DWORD.
				int versionMajor = -1;
				if((versionMajor = def.getVersionMajor()) >= 0)
				{
					valueID = "VersionMajor";
					thisKey.setValue(new RegistryValue("VersionMajor", ValueType.REG_DWORD, versionMajor));
				}
				int versionMinor = -1;
				if((versionMinor = def.getVersionMinor()) >= 0)
				{
					valueID = "VersionMinor";
					thisKey.setValue(new RegistryValue("VersionMinor", ValueType.REG_DWORD, versionMinor));
				}
	
				// NoModify and NoRepair are always set to 1 on every successful pass, whatever the
				// definition holds.
				valueID = "NoModify";
				thisKey.setValue(new RegistryValue("NoModify", ValueType.REG_DWORD, 1));
				valueID = "NoRepair";
				thisKey.setValue(new RegistryValue("NoRepair", ValueType.REG_DWORD, 1));
			}
			catch(Exception ex)
			{
				// Failures are not rethrown; wrapRegistryStatus logs them and turns them into a
				// WARNING status for the caller.
				String logMessage = "An error occured writing to the windows registry: rootKey "+RootKey.HKEY_CURRENT_USER+", key "+stage+", valueID "+valueID;
				String statusMessage = "An error occurred while creating Add/Remove definition in the windows registry";
				return wrapRegistryStatus(ex, logMessage, statusMessage);
			}
		}
		else
		{
			return new Status(IStatus.WARNING, PLUGIN_ID, "Registry key not supplied; skipping registering uninstaller");
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus unregisterAddRemove(String keySuffix)
	{
		// An empty or null suffix gives a WARNING status; a subkey that does not exist counts as
		// already unregistered and returns OK.
		if(keySuffix!=null && keySuffix.length()!=0)
		{
			try
			{
				RegistryKey thisKey = 
					new RegistryKey(RootKey.HKEY_CURRENT_USER, UNINSTALL_KEY_PREFIX + keySuffix);
				if(thisKey.exists())
				{
					thisKey.delete();
				}
			}
			catch(Exception ex)
			{
				String logMessage = "An error occured deleting from the windows registry: rootKey "+RootKey.HKEY_CURRENT_USER+", key "+UNINSTALL_KEY_PREFIX + keySuffix+"";
				String statusMessage = "An error occured deleting from the windows registry";
				return wrapRegistryStatus(ex, logMessage, statusMessage);
			}
		}
		else
		{
			return new Status(IStatus.WARNING, PLUGIN_ID, "Registry key not supplied; cannot unregister uninstaller");
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Rebuilds a definition from the registry subkey, or returns null when the suffix is empty or
	 * the key does not exist; values absent from the key stay unset in the returned definition.
	 */
	@Override
	public AddRemoveDefinition getAddRemoveDefinition(String keySuffix)
	{
		if(keySuffix!=null && keySuffix.length()!=0)
		{
			RegistryKey thisKey = 
				new RegistryKey(RootKey.HKEY_CURRENT_USER, UNINSTALL_KEY_PREFIX + keySuffix);
			if(!thisKey.exists())
			{
				return null;
			}
			AddRemoveDefinition def = new AddRemoveDefinition();
			def.setKeySuffix(keySuffix);
			RegistryValue value = null;
			
			
			if(thisKey.hasValue("DisplayName")) def.setDisplayName((thisKey.getValue("DisplayName")).getStringValue());
			if(thisKey.hasValue("DisplayIcon")) def.setDisplayIcon((thisKey.getValue("DisplayIcon")).getStringValue());
			if(thisKey.hasValue("UninstallString")) def.setUninstallPath((thisKey.getValue("UninstallString")).getStringValue());
			if(thisKey.hasValue("InstallLocation")) def.setInstallPath((thisKey.getValue("InstallLocation")).getStringValue());
			if(thisKey.hasValue("Publisher")) def.setPublisher((thisKey.getValue("Publisher")).getStringValue());
			if(thisKey.hasValue("DisplayVersion")) def.setDisplayVersion((thisKey.getValue("DisplayVersion")).getStringValue());
			
			if(thisKey.hasValue("HelpLink")) def.setHelpLink((thisKey.getValue("HelpLink")).getStringValue());
			if(thisKey.hasValue("HelpTelephone")) def.setHelpTelephone((thisKey.getValue("HelpTelephone")).getStringValue());
			if(thisKey.hasValue("Readme")) def.setReadmeLocation((thisKey.getValue("Readme")).getStringValue());
			if(thisKey.hasValue("Comments")) def.setComments((thisKey.getValue("Comments")).getStringValue());
			if(thisKey.hasValue("URLInfoAbout")) def.setUrlInfoAbout((thisKey.getValue("URLInfoAbout")).getStringValue());

			
			// Version DWORDs are read back as strings and parsed; a value that does not parse
			// becomes -1, which registerAddRemove later treats as unset.
			if(thisKey.hasValue("VersionMajor")) 
			{ 
				value = thisKey.getValue("VersionMajor");
				int ver = -1;
				try
				{
					ver = Integer.parseInt(value.getStringValue());
				}
				catch(NumberFormatException nfe)
				{
					ver = -1;
				}
				def.setVersionMajor(ver);
			}
			
			if(thisKey.hasValue("VersionMinor")) 
			{
				value = thisKey.getValue("VersionMinor"); 
				int ver = -1;
				try
				{
					ver = Integer.parseInt(value.getStringValue());
				}
				catch(NumberFormatException nfe)
				{
					ver = -1;
				}
				def.setVersionMinor(ver);
			}
			
			return def;
		}
		return null;
	}

	@Override
	public String getBinaryPropertySuffix() {
		return "windows";
	}

	/**
	 * Creates or updates one .lnk file and reports whether it was newly CREATED, CHANGED, or
	 * already UP_TO_DATE; any failure, including native ones, is rethrown as a RuntimeException.
	 */
	private ShortcutSyncResult syncShortcut(CreateShortcutRequest csr)
	{
		try {
			String dirType = getDirType(csr.type);
			boolean desktop = csr.type == ShortcutLocation.DESKTOP;
			
			// On Vista or later, if the programs folder from JShellLink is not a directory, the
			// per-user Start Menu Programs folder under user.home is used instead; desktop
			// shortcuts are never placed in a group subfolder.
			File dir = new File(JShellLink.getDirectory(dirType));
			if (!desktop) 
			{
				if(!dir.isDirectory() && OSServices.isWindowsVistaOrLater()) {
					dir = new File(System.getProperty("user.home")+"\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs");
					
				}
				// Without a group the shortcut goes in the fixed default program group folder;
				// with a group, that group becomes the subfolder name, created on demand.
				if(csr.group==null)
				{
					// If no group is provided, we're using the standard Pulse program group
					dir = new File(dir, "Pulse");
				}
				else
				{
					dir = new File(dir, csr.group);
				}
				if(!dir.exists())
				{
					dir.mkdirs();
				}
			}
			
			boolean newShortcut = false;
			String dirPath = dir.getAbsolutePath();
			// An existing link is loaded so its current properties can be compared; if it cannot
			// be loaded, a fresh link is built and marked new.
			JShellLink link = getShortcutLink(dirPath, csr.name);
			if(link==null)
			{
				link = new JShellLink(dirPath,csr.name);
				newShortcut = true;
			}
			
			// command and workingDir are dereferenced without null checks, so every request must
			// supply both.
			String command = csr.command.getAbsolutePath();
			
			boolean changedShortcut = false;
			
			if(changedValue(link.getPath(), command))
			{
				link.setPath(command);
				changedShortcut = true;
			}
			
			if(changedValue(link.getArguments(), csr.arguments))
			{
				link.setArguments(csr.arguments);
				changedShortcut = true;
			}
			
			// The sanitised description is compared rather than the raw one, so an over-long
			// description does not look changed on every sync.
			String desc = sanitizeDescription(csr.description);

			if(changedValue(link.getDescription(), desc))
			{
				link.setDescription(desc);
				changedShortcut = true;
			}
			
			// The icon index is written only along with a changed icon file; an index change alone
			// does not mark the link changed.
			if(changedFile(link.getIconLocation(), csr.iconFile))
			{
				String path = (csr.iconFile == null) ? null : csr.iconFile.getAbsolutePath();
				link.setIconLocation(path);
			    link.setIconIndex(csr.iconIndex);
				changedShortcut = true;
			}
			
			String workingDir = csr.workingDir.getAbsolutePath();
			if(changedValue(link.getWorkingDirectory(), workingDir))
			{
				link.setWorkingDirectory(workingDir);
	            changedShortcut = true;
			}
			// Saving only when something differs avoids rewriting an unchanged .lnk file on every
			// sync.
			if(newShortcut || changedShortcut) {
				link.save();
			}
			
			Win32Shortcut sc = new Win32Shortcut(link);
			
			ShortcutSyncResultAction action = newShortcut ? ShortcutSyncResultAction.CREATED :
				( changedShortcut ? ShortcutSyncResultAction.CHANGED : ShortcutSyncResultAction.UP_TO_DATE );
			return new ShortcutSyncResult(sc.getLinkFile(), action);
		} catch (Throwable t) {
			throw new RuntimeException("Unable to create shortcut", t);
		}
	}

	/**
	 * Returns null rather than throwing when the link cannot be loaded, which syncShortcut takes
	 * to mean "create a new shortcut".
	 */
	private JShellLink getShortcutLink(String path, String name) {
		JShellLink link = new JShellLink(path, name);

		try {
			link.load();
			return link;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Null becomes an empty string. Descriptions shorter than 250 chars pass unchanged; longer
	 * ones are cut at the last space at or before index 247, or at 247 if there is none, and get
	 * "..." appended. For example, 300 chars whose last such space is at 200 become 200 chars plus
	 * "...".
	 */
	private String sanitizeDescription(String description) {
		if(description == null)
			return "";
		final int DESC_LENGTH = 250;
		if(description.length() < DESC_LENGTH)
			return description;
		int cut = description.lastIndexOf(' ', DESC_LENGTH-3);
		if(cut < 0)
			cut = DESC_LENGTH-3;
		String substring = description.substring(0, cut);
		return substring + "...";
		
	}

	/**
	 * DESKTOP maps to the "desktop" folder name for JShellLink.getDirectory, and every other
	 * location maps to "programs".
	 */
	private String getDirType(ShortcutLocation type) {
		switch (type) {
		case DESKTOP:
			return "desktop";
		default:
			return "programs";
		}
	}

	/**
	 * Windows shortcuts start the uninstaller from its own Add/Remove entry: the uninstall shortcut
	 * is not made here.
	 */
	public void syncShortcuts(String blueprintId, List<ShortcutDefinition> shortcuts, ShortcutDefinition uninstallShortcut)
	{
		syncShortcuts(blueprintId, shortcuts);
	}

	/**
	 * Makes the blueprint's shortcuts match the given list. Files recorded from earlier syncs but
	 * not produced this time are deleted, so an empty list removes every recorded launch shortcut.
	 * Null arguments do nothing.
	 */
	public void syncShortcuts(String blueprintId, List<ShortcutDefinition> shortcuts)
	{
		if(blueprintId==null)
		{
			return;
		}
		if(shortcuts==null)
		{
			return;
		}
		
		refreshIfNeeded();
		
		boolean modified = false;
		
		WellKnownShortcuts wellKnownShortcuts = getWellKnownShortcuts(blueprintId);
		
		// Starts from all previously recorded launch shortcuts; each file synced below is removed
		// from this set, so what remains is stale.
		Set<File> shortcutFiles = new HashSet<File>();
		shortcutFiles.addAll(wellKnownShortcuts.getLaunchShortcuts());

		for(ShortcutDefinition sd : shortcuts)
		{
			ShortcutSyncResult result = syncBlueprintShortcut(sd);
			shortcutFiles.remove(result.link);
			
			// Any creation or change marks the state modified, so persist runs only when disk or
			// mapping contents actually changed.
			if(!ShortcutSyncResultAction.UP_TO_DATE.equals(result.action))
			{
				modified = true;
			}
		}
		
		if(!shortcutFiles.isEmpty())
		{
			modified = true;
			
			// Stale shortcut files are deleted and emptied folders cleaned up before the same
			// files are dropped from the mapping.
			for(File file : shortcutFiles)
			{
				file.delete();
			}
			
			deleteEmptyParentDirs(shortcutFiles);
			wellKnownShortcuts.getLaunchShortcuts().removeAll(shortcutFiles);
		}
		
		if(modified)
		{
			persist();
		}
	}
	
	/**
	 * Builds a request whose working directory is the install root, with the executable resolved
	 * relative to it. The result is recorded under the definition's package id.
	 */
	private ShortcutSyncResult syncBlueprintShortcut(ShortcutDefinition sd)
	{
		File rootDir = sd.getInstallDir();
		File rawExeFile = new File(rootDir, sd.getRelativeExecutablePath());
		
		CreateShortcutRequest request = new CreateShortcutRequest();
		request.command = rawExeFile;
		request.description = sd.getDescription();
		request.group = sd.getGroup();
		request.arguments = sd.getArguments();
		// Falls back to the executable itself as the icon source when no branded icon file exists
		// on disk.
		if(!iconExist(sd)) {
			request.iconFile = rawExeFile;
		} else {
			request.iconFile = sd.getBrandedIconFile();
		}
		request.iconIndex = 0;
		request.name = sd.getName();
		// Only a group named exactly "desktop" puts the shortcut on the desktop; any other group,
		// or null, puts it in the program menu.
		if("desktop".equals(sd.getGroup()))
		{
			request.type = ShortcutLocation.DESKTOP;
		}
		else
		{
			request.type = ShortcutLocation.PROGRAM_MENU;
		}
		request.workingDir = rootDir;
		ShortcutSyncResult result = syncShortcut(request);
		
		getWellKnownShortcuts(sd.getPackageID()).addLaunchShortcut(result.link);
		
		return result;
	}

	private boolean iconExist(ShortcutDefinition sd) {
		if(sd.getBrandedIconFile() != null && sd.getBrandedIconFile().exists())
			return true;
		return false;
	}

	/**
	 * Returns the trimmed name of the first recorded shortcut file, in set iteration order, that
	 * exists and can be read. Unreadable files are logged and skipped, and null is returned when
	 * none qualifies.
	 */
	public String getShortcutName(String blueprintId)
	{
		if(blueprintId==null || blueprintId.length()==0)
		{
			return null;
		}
		refreshIfNeeded();
		
		WellKnownShortcuts shortcuts = blueprintToShortcuts.get(blueprintId);
		if(shortcuts==null)
		{
			return null;
		}
		Set<File> shorcutFiles = shortcuts.getLaunchShortcuts();
		for(File shortcutFile : shorcutFiles)
		{
			if(!shortcutFile.exists())
			{
				continue;
			}
			try
			{
				Win32Shortcut sc = new Win32Shortcut(shortcutFile);
				
				String rname = sc.getName();
				if(rname == null)
					continue;
					
				return rname.trim();
			}
			catch(Exception ex)
			{
				Logger log = Logger.getLogger(getClass().getName());
				log.log(Level.SEVERE, "Could not read shortcut from "+shortcutFile);
			}
		}
		return null;
	}
	
	/**
	 * Removes the blueprint's mapping entry before deleting its files, then cleans empty folders;
	 * persist runs only if an entry existed.
	 */
	public void deleteShortcuts(String blueprintId)
	{
		if(blueprintId==null)
		{
			return;
		}
		
		refreshIfNeeded();
		
		WellKnownShortcuts wellKnownShortcuts = 
			blueprintToShortcuts.remove(blueprintId);
		
		if(wellKnownShortcuts!=null)
		{
			Set<File> removedFiles = wellKnownShortcuts.deleteAllFiles();
			
			deleteEmptyParentDirs(removedFiles);
			
			persist();
		}
	}

	@Override
	public IUndoShortcutsDefinition getUndoShortcutsDefinition(String blueprintId, IProgressMonitor monitor) throws CoreException {
		refreshIfNeeded();
		WellKnownShortcuts wellKnownShortcuts = getWellKnownShortcuts(blueprintId);
		// The anonymous subclass tells the backup where each shortcut's icon lives by reading the
		// link's icon location. It returns null when the link cannot be read or has no icon.
		FileBasedUndoShortcutsDefinition undoShortcutsDefinition = new FileBasedUndoShortcutsDefinition(this) {
			@Override
			protected File getIconForShortcut(File shortcutFile) {
				try{
				JShellLink link = new Win32Shortcut(shortcutFile).getLink();
					String location = link.getIconLocation();
					return location == null ? null : new File(location);
				}catch(Exception e){
					Logger.getLogger(ShortcutServices.class.getName()).log(Level.WARNING, "Could not read shortcut file at "+shortcutFile, e);
				}
				return null;
			}
		};
		undoShortcutsDefinition.setBlueprintId(blueprintId);
		try{
			// Any backup failure becomes an ERROR CoreException, so callers get no partial undo
			// definition.
			undoShortcutsDefinition.backupShortcuts(wellKnownShortcuts, monitor);
		}catch(Exception e){
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut", "Can not backup well known shortcuts for blueprint "+blueprintId));
		}
		return undoShortcutsDefinition;
	}

	@Override
	public void restoreShortcutDefinitions(IUndoShortcutsDefinition undoShortcutsDefinition, IProgressMonitor monitor) throws CoreException {
		// Only file-based undo definitions, such as the ones getUndoShortcutsDefinition returns,
		// can be restored here; any other implementation is rejected with an ERROR status.
		if(!(undoShortcutsDefinition instanceof FileBasedUndoShortcutsDefinition)){
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut","Can not restore shortcuts"));
		}
		refreshIfNeeded();
		FileBasedUndoShortcutsDefinition fileBasedUndoShortcutsDefinition = (FileBasedUndoShortcutsDefinition) undoShortcutsDefinition;
		try{
			fileBasedUndoShortcutsDefinition.restoreBackupShortcuts(monitor);
		}catch(Exception e){
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse.client.common.shortcut","Can not restore shortcuts", e));
		}
	}
	
	/**
	 * Logs the detailed message with the original exception, then wraps it in an exception
	 * carrying that message, so the WARNING status holds both the short user-facing text and the
	 * full detail.
	 */
	protected IStatus wrapRegistryStatus(Exception ex, String logMessage, String statusMessage) {
		Logger log = Logger.getLogger(getClass().getName());
		log.log(Level.WARNING, logMessage, ex);
		Exception exception = new Exception(logMessage, ex);
		exception.fillInStackTrace();
		return new Status(IStatus.WARNING, "com.privavik.pulse.client.delivery.platform", statusMessage, exception);
	}

	@Override
	public void updateShortcutsMatchingEXE(String blueprintID, File installDirFile, String previousEXEFilepath, String currentEXEFilepath, String productName, byte[] iconData, String productDescription) {
		// Walks every recorded launch shortcut, then refreshes the Add/Remove entry whose key
		// suffix is the blueprint id. Unlike syncShortcuts, it neither refreshes nor persists the
		// mapping itself.
		WellKnownShortcuts wk = getWellKnownShortcuts(blueprintID);
		
		if(wk.hasLaunchShortcuts())
		{
			// Try to find and update Launch shortcuts that match EXE file
			File linkFile = null;
			
			Set<File> newLinks = new HashSet<File>();
			
			Set<File> removeLinks = new HashSet<File>();
			for(File launchFile : wk.getLaunchShortcuts())
			{
				try
				{
					Win32Shortcut wn = new Win32Shortcut(launchFile);
					JShellLink link = wn.getLink();
					boolean linkChanged = false;
					boolean namesChanged = false;
					
					// The old executable is matched as a path suffix and swapped in place; for
					// example, "C:\app\old.exe" with previous "old.exe" and current "new.exe"
					// becomes "C:\app\new.exe".
					if(link.getPath().endsWith(previousEXEFilepath))
					{
						String path = link.getPath();
						path = path.substring(0, path.length()-previousEXEFilepath.length());
						link.setPath(path + currentEXEFilepath);
						linkChanged = true;
						namesChanged = true;
					}
					
					// Shortcuts whose name starts with "Uninstall " keep that prefix and only have
					// the product name after it replaced. Every other shortcut is renamed to the
					// product name and also gets the icon and description updates below.
					if(productName!=null) {
						// Make sure product name matches
						if(link.getName().startsWith("Uninstall ")) {
							if(!link.getName().equals("Uninstall "+productName)) {
								link.setName("Uninstall "+productName);
								linkChanged = true;
							}
						} else {
							namesChanged = true;
							if(!link.getName().equals(productName)) {
								link.setName(productName);
								linkChanged = true;
							}
						}
					}
					
					if(namesChanged) {
						if(iconData!=null) {
							try {
								// The icon file is named by the checksum of the icon bytes, so
								// identical icon data always maps to the same file under the
								// install directory.
								File iconFile = new File(installDirFile, "configuration/com.privavik.pulse.client.delivery.install.meta/" + ChecksumUtil.calculateChecksum(new ByteArrayInputStream(iconData)) + ".ico");
								if(setupIcon(iconFile, iconData) != null) {
									link.setIconLocation(iconFile.getAbsolutePath());
									linkChanged = true;
								}
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
						if(productDescription!=null && !productDescription.equals(link.getDescription())) {
							link.setDescription(productDescription);
							linkChanged = true;
						}
					}
					
					if(linkChanged)
					{
						link.save();
						// Renaming changes the .lnk file name, so the old file is deleted and the
						// old and new paths are collected. The mapping is changed only after the
						// loop, not while its set is being iterated.
						linkFile = new File(link.getFolder(), link.getName()+".lnk");
						
						if(!linkFile.equals(launchFile)) {
							launchFile.delete();
							removeLinks.add(launchFile);
							newLinks.add(linkFile);
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			if(!newLinks.isEmpty() || !removeLinks.isEmpty()) {
				// Rename in mapping if shortcut file changed
				wk.getLaunchShortcuts().removeAll(removeLinks);
				wk.getLaunchShortcuts().addAll(newLinks);
			}
		}
		
		try {
			AddRemoveDefinition def = getAddRemoveDefinition(blueprintID);
			if(def!=null) {
				// Reflect any renamed product in the Add/Remove part of Control Panel if it was already set up
				if(def.getDisplayName() == null || !def.getDisplayName().equals(productName)) {
					def.setDisplayName(productName);
				}
				registerAddRemove(def);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reuses an existing icon file when changedFile reports its contents match the new bytes;
	 * otherwise creates parent folders and writes the bytes. Returns null on write failure, so the
	 * caller leaves the link's icon alone.
	 */
	private File setupIcon(File iconFile, byte[] newIcon) {
		if(iconFile.exists() && !changedFile(iconFile, newIcon)) {
			return iconFile;
		} else {
			iconFile.getParentFile().mkdirs();
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(iconFile);
				try {
					fileOutputStream.write(newIcon);
				} finally {
					fileOutputStream.close();
				}
				return iconFile;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

}
