/*
 * Lets the user choose the base install directory. The current value from IBaseDirectoryContext is
 * offered as the suggestion, and an accepted path is written back to the same context. validate
 * maps the typed path through an ordered chain of checks, where the first match wins, to at most
 * one error or warning shown as a field decoration. Only an error makes the path invalid.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Allow the user to select a directory on this machine
 */
@SuppressWarnings("restriction")
public class DirectorySelectionPage extends AbstractDirectorySelectionPage {

	public DirectorySelectionPage() {
		super(DirectorySelectionKeys.TITLE, DirectorySelectionKeys.MESSAGE, DirectorySelectionKeys.DIRECTORY, DirectorySelectionKeys.BROWSE_MESSAGE);
	}

	@Override
	protected File getSuggestedLocation() {
		return getBaseDirectoryContext().getBaseDirectory();
	}
	
	@Override
	protected void setLocation(String location) {
		// No validation happens here; the path is stored exactly as given.
		File folder = new File(location);
		getBaseDirectoryContext().setBaseDirectory(folder);
	}
	
	private IBaseDirectoryContext getBaseDirectoryContext() {
		return getContextProvider().getContext(IBaseDirectoryContext.class);
	}


	/**
	 * Same order of checks as the profile page, but without the profile and macOS nesting checks,
	 * and with an optional warning for dots in the path.
	 */
	@Override
	protected boolean validate() {

		File folder = new File(location);
		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		String error = null;
		String warning = null;
		if (folder.getPath().length() == 0) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_MISSING);
		} else if ("win32".equals(Platform.getOS()) && folder.getPath().length() <= 3) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_ROOT);
		} else if (folder.exists() && !folder.isDirectory()) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_IS_FILE);
		} else if (!folder.isAbsolute()) {					
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_ABSOLUTE);
		} else if (!folder.exists() && !canCreate(folder)) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);
		} else if(checked.containsKey(folder) && !checked.get(folder)) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_NOT_VALID);
		} else if(PulseClientPaths.isKnownBadLocation(folder)) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_KNOWN_RESTRICTED);
		} else if(hasBadCharacters(folder.getPath())) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_INVALID_CHARACTERS);
		} else if(isRestrictedLocation(folder)) {
			boolean restrictedIsError = configurationContext.get(DirectorySelectionKeys.RESTRICTED_LOCATION_FATAL_ERROR);
			if(restrictedIsError) {
				error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_KNOWN_RESTRICTED);
			} else {
				warning = configurationContext.get(DirectorySelectionKeys.WARNING_LOCATION_TYPICALLY_RESTRICTED);
			}
		} else if(isI18NLocation(folder) && configurationContext.get(DirectorySelectionKeys.I18N_LOCATION_FATAL_ERROR)) {
			error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_CONTAINS_I18N_CHARS);
		} else if(folder.exists() && folder.isDirectory() && isNonEmptyDirectory(folder)) {
			warning = configurationContext.get(DirectorySelectionKeys.WARNING_LOCATION_NOT_EMPTY);
		} else if (configurationContext.get(DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS_ENABLED) != null
						&& configurationContext.get(DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS_ENABLED)
						&& folder.getAbsolutePath().indexOf('.') != -1){
			warning = configurationContext.get(DirectorySelectionKeys.WARNING_LOCATION_CONTAINS_DOTS);
		} else {
			// Reached only when no earlier branch matched; any '#', '!', '?' or '"' in the
			// absolute path is an error.
			for (char c : folder.getAbsolutePath().toCharArray()) {
				if (c == '#' || c == '!' || c == '?' || c == '"') {
			    error = configurationContext.get(DirectorySelectionKeys.ERROR_LOCATION_CHARS_NOT_VALID);
			  }
			}
		}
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
		// A warning alone still returns true, so the user may continue.
		return (error == null);

	}
	

}
