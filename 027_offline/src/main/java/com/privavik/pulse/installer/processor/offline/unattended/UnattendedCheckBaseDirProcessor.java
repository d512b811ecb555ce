package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IDefaultBaseDirectoryContext;
import com.privavik.pulse.installer.context.base.IDirectorySelectionUndoCheckpointContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

@ContextConsumer({
    IConfigurationContext.class,
    IUnattendedSettingsContext.class
})
@ContextProvider({
    IBaseDirectoryContext.class,
    IDirectorySelectionUndoCheckpointContext.class,
    IDefaultBaseDirectoryContext.class
})
@ConfigurationConsumer({
    UnattendedFailureKeys.class,
    UnattendedCheckBaseDirKeys.class,
    UnattendedCheckDirKeys.class
})
public class UnattendedCheckBaseDirProcessor extends ProcessorWithFatalErrorHandling {

    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
		// convert setting to java.io.File
        IDefaultBaseDirectoryContext defaultBaseDirectoryContext = getContextProvider().getContext( IDefaultBaseDirectoryContext.class );
        IUnattendedSettingsContext settings = getContextProvider().getContext( IUnattendedSettingsContext.class );
		// An explicit directory.base setting wins over the default base directory. The step only
		// fails as missing when both are absent.
		String directoryPath = settings.getSetting( "directory.base" );
		if ( directoryPath == null && defaultBaseDirectoryContext.getDefaultBaseDirectory() == null ) {
			throw new UnattendedMissingSettingException( "directory.base", "The base installation directory must be specified for new installations" );
		}
		File directoryFile = null;
		if (directoryPath == null) {
		    directoryFile = defaultBaseDirectoryContext.getDefaultBaseDirectory();
		} else {
		    // An empty setting still becomes File(""), which validation then rejects as a missing
		    // location rather than a missing setting.
		    directoryFile = new File( directoryPath );
		}
		
		// validate it to produce an error message
		String errorMessageKey = validateDirectory( getContextProvider().getContext( IConfigurationContext.class ), directoryFile );
		if ( errorMessageKey != null ) {
			// The text returned by validation is passed on as the exception message.
			throw new UnattendedInvalidSettingException( "directory.base", errorMessageKey );
		}
		
		// register setting into processor context
		getContextProvider().getContext( IBaseDirectoryContext.class ).setBaseDirectory( directoryFile );
		
		return SequenceResult.createNext();
    }
    
    /**
     * Validates the chosen installation directory.
     * Returns null if the selection is valid or error message in case of error.
     */
    public static String validateDirectory( IConfigurationContext configuration, File rootDirFile ) {
        // field must not be empty
        if ( rootDirFile.getPath().length() == 0 ) {
            return configuration.get( UnattendedCheckDirKeys.ERROR_LOCATION_MISSING );
        }
        
        // Windows root cannot be selected
        if ( "win32".equals( Platform.getOS() ) && rootDirFile.getPath().length() <= 3 ) {
            // On Windows any path of three characters or fewer, such as "C:\" or "C:", is treated
            // as a drive root.
            return configuration.get( UnattendedCheckDirKeys.ERROR_LOCATION_ROOT );
        }
        
        // the value must not be an existing file (will match if existing directory or non-existing file)
        if ( rootDirFile.exists() && !rootDirFile.isDirectory() ) {
            return configuration.get( UnattendedCheckDirKeys.ERROR_LOCATION_IS_FILE );
        }

        // make sure the value is valid by checking for the following series of conditions:
        //  - the value must be an absolute path on the file system
        //  - the value must be able to be created (if it does not already exist)
        if ( !rootDirFile.isAbsolute() ) {
            return configuration.get( UnattendedCheckDirKeys.ERROR_LOCATION_NOT_ABSOLUTE );
        }
        // An existing path that reaches here is a directory, because existing files were rejected
        // above. Otherwise creation is tried on disk.
        if ( !(rootDirFile.exists() || canCreate( rootDirFile )) ) {
            return configuration.get( UnattendedCheckDirKeys.ERROR_LOCATION_NOT_VALID );
        }
        
        // the value must not point to any known bad locations
        if ( PulseClientPaths.isKnownBadLocation( rootDirFile ) ) {
            return configuration.get( UnattendedCheckDirKeys.ERROR_LOCATION_KNOWN_RESTRICTED );
        }
        
        // detect existance of two phases of installations
        if ( isMultiPhaseInstallLocation( rootDirFile ) ) {
            return configuration.get( UnattendedCheckDirKeys.ERROR_LOCATION_INCOMPATIBLE );
        }
        
        // validate path
        if ( hasBadCharacters(rootDirFile.getPath()) ){
            return configuration.get( UnattendedCheckDirKeys.ERROR_LOCATION_INVALID_CHARACTERS );
        }
        // Checked on the absolute path. Relative paths never get this far, as they were rejected
        // above.
        for ( char c : rootDirFile.getAbsolutePath().toCharArray() ) {
            if ( c == '#' || c == '!' || c == '?' || c == '\"' || c == '`') {
                return configuration.get( UnattendedCheckDirKeys.ERROR_LOCATION_CHARS_NOT_VALID );
            }
        }
        
        // path is valid so far
        return null;
    }

    public static boolean hasBadCharacters(String path){
        if ( path.indexOf( '%' ) >= 0 ) {
            return true;
        }
        return false;
    }

    // Either an "Explorer" or a "Pulse Explorer" subdirectory marks the location as incompatible.
    public static boolean isMultiPhaseInstallLocation( File file ) {
        File one = new File( file, "Explorer" );
        File two = new File( file, "Pulse Explorer" );
        return one.isDirectory() || two.isDirectory();
    }

    /**
     * Test to determine if the given directory can be created due to permissions.
     * Directories created during the test are deleted again.
     */
    public static boolean canCreate( File file ) {
        // list of successfully created directories,
        // deleted again once the test is done
        ArrayList<File> createdDirectories = new ArrayList<File>();
        try {
            return canCreate( file, createdDirectories );
        } finally {
            // Directories were recorded parent first, so reversing the list deletes the deepest
            // first. A parent that still holds a child would not be removed.
            Collections.reverse( createdDirectories );
            for ( File directory : createdDirectories ) {
                directory.delete();
            }
        }
    }

    /**
     * Test to determine if the given directory can be created due to permissions,
     * recording every directory created along the way.
     */
    public static boolean canCreate( File file, ArrayList<File> createdDirectories ) {
        // Reaching null means the walk passed the top of the path without finding an existing
        // ancestor.
        if ( file == null ) {
            return false;
        }
        if ( file.exists() ) {
            // An existing regular file anywhere on the path makes creation impossible.
            return file.isDirectory();  // the file already exists, so therefore it can be created, but it must be a directory
        }
        // Parents are created before the child. For /a/b/c with only /a present, /a/b is made and
        // recorded, then /a/b/c.
        boolean parentCanBeCreated = canCreate( file.getParentFile(), createdDirectories ); // make a recursive call
        if ( !parentCanBeCreated ) {
            return false;
        }
        // Directories made earlier stay recorded even when this mkdir fails, so the wrapper still
        // removes them.
        boolean succeeded = file.mkdir();
        if ( succeeded ) {
            // if the test procedure successfully created a directory, then record it for later deletion
            createdDirectories.add( file );
            return true;
        } else {
            return false;
        }
    }

    public static boolean isRestrictedLocation( File file ) {
        boolean restricted = false;
        try {
            // An IOException from the path check is swallowed and leaves the result false.
            restricted = PulseClientPaths.isRestrictedLocation( file );
            if (!restricted) {
                restricted = isRestrictedWindowsLocation( file );
            }
        }
        catch (IOException ex) {
        }
        return restricted;
    }
    
    private static boolean isRestrictedWindowsLocation( File file ) {
         boolean restricted = false;
         IPlatformServices services = PlatformServices.getInstance();
         List<File> list = services.getCommonDirectories();
         for (File fpath: list) {
             // Only exact matches count, so a subdirectory of a common directory is not restricted
             // here.
             if ( file.equals(fpath) ) {
                 restricted = true;
                 break;
             }
         }
         return restricted;
    }

    public static boolean isNonEmptyDirectory( File targetLocation ) {
        // list() returns null on an I/O error, and that case counts as empty.
        if ( targetLocation.isDirectory() && targetLocation.list() != null && targetLocation.list().length > 0 ) {
            return true;
        } else {
            return false;
        }
    }
    
    // Every branch returns true. Exceptions other than setting errors fall back to the base
    // directory description.
    protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
        Throwable exception = status.getException();
        if ( exception instanceof UnattendedMissingSettingException ) {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION ) );
            return true;
        } else if ( exception instanceof UnattendedInvalidSettingException ) {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION ) );
            return true;
        } else {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedCheckBaseDirKeys.ERROR_DESCRIPTION ) );
            return true;
        }
    }

}
