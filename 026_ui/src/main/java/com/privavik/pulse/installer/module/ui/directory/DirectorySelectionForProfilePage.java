/*
 * Provides the installer page for choosing one profile's install directory. getSuggestedLocation
 * proposes a default: the user's earlier choice if there is one, else a unique folder named after
 * the blueprint title, placed under an Applications folder on macOS. setLocation stores the
 * accepted path in IProfileInstallDirectoriesContext together with the coexistence flag. validate
 * runs an ordered chain of checks, where the first match wins, and shows at most one error or
 * warning decoration. Beyond the general page's checks, it rejects folders that hold another
 * profile's location and, on macOS, folders placed directly in an Applications folder.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.runtime.OSServices;
import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Directory selection for a specific profile.  Similar to a DirectorySelectionPage
 * but requires some different validation checks.
 */
@SuppressWarnings("restriction")
public class DirectorySelectionForProfilePage extends AbstractDirectorySelectionPage {

	/**
	 * Paths that other profiles already use. A folder that equals or contains any of them is
	 * rejected in validate.
	 */
	private Set<String> locations;
	
	/**
	 * Takes the title, message and directory label keys from the profile key set; only the browse
	 * message is shared with the general directory page.
	 */
	public DirectorySelectionForProfilePage(Set<String> locations) {
		super(DirectorySelectionForProfileKeys.PROFILE_TITLE, DirectorySelectionForProfileKeys.PROFILE_MESSAGE, DirectorySelectionForProfileKeys.PROFILE_DIRECTORY, DirectorySelectionKeys.BROWSE_MESSAGE);
		this.locations = locations;
	}

	@Override
	protected File getSuggestedLocation() {
		IProfileInstallDirectoriesContext profileInstallDirectoriesContext = getContextProvider().getContext(IProfileInstallDirectoriesContext.class);
		// Once the user has chosen a directory, that choice is proposed again unchanged, and no
		// uniqueness search is done.
		if(profileInstallDirectoriesContext.wasSetByUser()) {
			return profileInstallDirectoriesContext.getProfileDirectory();
		}
		
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		IBlueprintTitleContext titleContext = getContextProvider().getContext(IBlueprintTitleContext.class);
		String suggestion = titleContext.getBlueprintTitle();
		
		String suffix = "";
		// On macOS the proposed folder is checked as an application bundle, so the ".app" name is
		// the one that must not exist yet.
		if("macosx".equals(Platform.getOS())) {
			suffix = ".app";
		}
		
		//if necessary, add a counter to the proposed directory until it's unique
		int counter = 0;
		String base = suggestion;
		
		IBaseDirectoryContext baseDirContext = getContextProvider().getContext(IBaseDirectoryContext.class);
		File baseDir = baseDirContext.getBaseDirectory();
		if("macosx".equals(Platform.getOS())) {
			baseDir = getBaseApplicationsDirectoryOnMac(configurationContext, baseDir);
		}
				
		File suggested = new File(baseDir, base + suffix);
		// Worked example: for the title "Pulse" with "Pulse.app" already present, the loop tries
		// "Pulse-1.app", then "Pulse-2.app", and so on. The first free name is kept and returned
		// as "Pulse-1", without the suffix.
		while(suggested.exists()) {
			counter++;
			base = suggestion + "-" + counter; 
			suggested = new File(baseDir, base + suffix);
		}
		
		// the suffix is only used for the uniqueness check
		return new File(baseDir, base);
	}
	
	/**
	 * Keeps baseDirectory when it already lies inside the chosen Applications folder. Otherwise it
	 * builds a folder in that Applications folder from the runtime settings' install directory.
	 */
	protected File getBaseApplicationsDirectoryOnMac(IConfigurationContext configurationContext, File baseDirectory) {
		File systemApplications = new File("/Applications");
		boolean useSystem = false;
		// Creating and deleting a temp file probes whether /Applications is writable. Any
		// exception leaves useSystem false, which falls back to the Applications folder in the
		// user's home.
		try {
			File testFile = File.createTempFile("test", ".one", systemApplications);
			testFile.delete();
			useSystem = true;
		} catch (Exception e) {
		};
		
		File applicationsDir = null;
		if(useSystem) {
			applicationsDir = systemApplications;
		} else {
			applicationsDir = new File(OSServices.getUserHome(), "/Applications");
		}
		// The trailing "/" stops "/ApplicationsX/..." from matching, and it also excludes the
		// Applications folder itself.
		if(baseDirectory.getAbsolutePath().startsWith(applicationsDir.getAbsolutePath() + "/")) {
			return baseDirectory;
		}
		MRuntimeSettings mRuntimeSettings = null;
		IInstallerInstanceContext installerInstanceContext = getContextProvider().getContext(IInstallerInstanceContext.class);
		if (installerInstanceContext != null) {
			mRuntimeSettings = installerInstanceContext.getInstallerInstance().getRuntimeSettings();
		}
		
		//load install directory from runtime settings
		String installDirectory = null;
		TextKey key = TextKey.resolve(mRuntimeSettings.getInstallDirectory().getValue());
		// The stored value may name a TextKey, which is then looked up in the configuration;
		// otherwise the value is used as the folder name itself.
		if (key == null) {
			installDirectory = mRuntimeSettings.getInstallDirectory().getValue();
		} else {
			installDirectory = configurationContext.get(key);
		}
		return new File(applicationsDir, installDirectory);
	}
	
	@Override
	protected void setLocation(String location) {
		File suggested = new File(location);
		IProfileInstallDirectoriesContext profileInstallDirectoriesContext = getContextProvider().getContext(IProfileInstallDirectoriesContext.class);
		// The coexistence flag is read from the configuration on every store, so a change to it
		// takes effect the next time a location is accepted.
		profileInstallDirectoriesContext.setProfileDirectory(suggested, isCoexistenceEnabled(), true);
	}
	
	private boolean isCoexistenceEnabled() {
		IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
		Boolean enabled = config.get(DirectorySelectionForProfileKeys.COEXISTENCE_ENABLED);
		if (enabled != null) {
			return enabled.booleanValue();
		}
		// A missing COEXISTENCE_ENABLED key counts as enabled.
		return true; // default is true
	}
	
	@Override
	protected boolean validate() {
		
		// folder carries the ".app" bundle name that is actually created on macOS with
		// coexistence, while absolute stays the typed path. Each check uses whichever of the two
		// it needs.
		String location = this.location;
		if("macosx".equals(Platform.getOS()) && isCoexistenceEnabled()) {
			location += ".app";
		}
		
		File folder = new File(location);
		File absolute = new File(this.location);
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		
		String error = null;
		String warning = null;
		if (absolute.getPath().length() == 0) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_MISSING);
		} else if ("win32".equals(Platform.getOS()) && absolute.getPath().length() <= 3) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_ROOT);
		} else if ((absolute.exists() && !absolute.isDirectory()) || (folder.exists() && !folder.isDirectory())) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_IS_FILE);
		} else if (!absolute.isAbsolute()) {					
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_ABSOLUTE);
		} else if (!folder.exists() && !canCreate(folder)) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);
		} else if(checked.containsKey(folder) && !checked.get(folder)) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);
		} else if(PulseClientPaths.isKnownBadLocation(absolute)) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_KNOWN_RESTRICTED);
		} else if(hasBadCharacters(absolute.getPath())) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_INVALID_CHARACTERS);
		} else if(folder.exists() && folder.isDirectory() && alreadyUsedForProfile(folder)) {
			error = configurationContext.get(DirectorySelectionForProfileKeys.ERROR_LOCATION_ALREADY_USED_BY_ANOTHER_PROFILE);
		} else if(isNotSufficientlyNestedOnMac(absolute)) {
			error = configurationContext.get(DirectorySelectionForProfileKeys.ERROR_LOCATION_NEEDS_ADDITIONAL_PARENT_ON_MAC);
		} else if(isRestrictedLocation(absolute)) {
			// This configuration switch decides whether a restricted location blocks the page or
			// only warns about it.
			boolean restrictedIsError = configurationContext.get(DirectorySelectionForProfileKeys.RESTRICTED_LOCATION_FATAL_ERROR);
			if(restrictedIsError) {
				error = configurationContext.get(DirectorySelectionForProfileKeys.ERROR_LOCATION_KNOWN_RESTRICTED);
			} else {
				warning = configurationContext.get(DirectorySelectionForProfileKeys.WARNING_LOCATION_TYPICALLY_RESTRICTED);
			}
		} else if(isI18NLocation(absolute) && configurationContext.get(DirectorySelectionForProfileKeys.I18N_LOCATION_FATAL_ERROR)) {
			error = configurationContext.get(DirectorySelectionForProfileKeys.ERROR_LOCATION_CONTAINS_I18N_CHARS);
		} else if(folder.exists() && folder.isDirectory() && isNonEmptyDirectory(folder)) {
			warning = configurationContext.get(DirectorySelectionKeys.WARNING_LOCATION_NOT_EMPTY);
		} else {
			// Reached only when no earlier branch matched; any '#', '!', '?' or '"' in the
			// absolute path is an error.
			for (char c : absolute.getAbsolutePath().toCharArray()) {
				if (c == '#' || c == '!' || c == '?' || c == '"') {
			    error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_CHARS_NOT_VALID);
			  }
			}
		}
		// Because the checks form a single else-if chain, at most one of error and warning is set,
		// so at most one decoration is visible.
		if (error != null) {			
			decoratorError.setDescriptionText(error);
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			decoratorError.setImage(image);
			decoratorError.show();
		} else {
			decoratorError.hide();
		}		
		if (warning != null) {
			decoratorWarning.setDescriptionText(warning);
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage();
			decoratorWarning.setImage(image);
			decoratorWarning.show();
		} else {
			decoratorWarning.hide();
		}		
		// Only errors make the location invalid; a warning is shown while the page still accepts
		// the path.
		return (error == null);

	}
	
	private boolean isNotSufficientlyNestedOnMac(File absolute) {
		if(!"macosx".equals(Platform.getOS())) {
			return false;
		}
		
		// True exactly when the location's parent is /Applications or ~/Applications. For example,
		// "/Applications/Pulse" is rejected, while "/Applications/Suite/Pulse" passes.
		File parent = absolute.getParentFile().getAbsoluteFile();
		if(parent.equals(new File("/Applications"))) {
			return true;
		}
		if(parent.equals(new File(new File(System.getProperty("user.home")), "Applications"))) {
			return true;
		}
		
		return false;
	}

	/**
	 * True when any entry of locations, after its backslashes become slashes, equals the folder or
	 * lies beneath it.
	 */
	private boolean alreadyUsedForProfile(File folder) {
		// With the trailing "/", "C:\a" matches "C:/a/x" and "C:/a" itself but not "C:/ab".
		String folder_ = folder.getAbsolutePath().replace('\\', '/') + "/";
		for(String location : locations) {
			location = location.replace('\\', '/');
			if((location + "/").startsWith(folder_)) {
				return true;
			}
		}
		return false;
	}
}
