/*
 * Creates the product's desktop shortcuts at the end of an install, and an uninstaller shortcut
 * when the instance has an uninstaller. createShortcuts gets the executable name and the shortcut
 * definitions. For an external lineup it may change them with a configured group and a branded
 * icon, taken from Info.plist on macOS or from the executable itself on Windows. Before
 * ShortcutServices syncs the shortcuts, it registers an UndoShortcutCreationRunnable with the undo
 * context. Any failure becomes a warning in the warnings context instead of failing the install.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.client.common.shortcut.IUndoShortcutsDefinition;
import com.privavik.pulse.client.common.shortcut.InProductOneMetaProvider;
import com.privavik.pulse.client.common.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MValued;
import com.privavik.pulse.installer.processor.offline.delivery.DeliveryPackageProfileShortcuts;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.p2.OnInstallOnlyPhase;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Perform the desktop shortcut creation during install.
 */
public class PulseCreateShortcuts extends OnInstallOnlyPhase
{
    private final IClientBlueprintMeta        blueprint;
    private final IShortcutsInformationContext shortcuts;
    private final IUndoInstallContext          undoInstallContext;
    private IInstallerInstanceContext          installerInstanceContext;
    private IProfileP2Context                  profileP2Context;
    private final IInstallerWarningContext     warningsContext;
    /**
     * Message text for the WARNING status that is recorded when shortcut creation fails.
     */
    private final String warningMessage;

    protected PulseCreateShortcuts( int weight,
                                    IClientBlueprintMeta blueprint,
                                    IInstallerInstanceContext installerInstanceContext,
                                    IShortcutsInformationContext shortcuts,
                                    IUndoInstallContext undoInstallContext,
                                    IProfileP2Context profileP2Context,
                                    IInstallerWarningContext warningsContext,
                                    String warningMessage )
    {
        super( "pulseCreateShortcuts", weight );
        this.shortcuts = shortcuts;
        this.blueprint = blueprint;
        this.undoInstallContext = undoInstallContext;
        this.installerInstanceContext = installerInstanceContext;
        this.profileP2Context = profileP2Context;
        this.warningsContext = warningsContext;
        this.warningMessage = warningMessage;
        
        this.prePerformWork = 0;
        this.mainPerformWork = 0;
        // All of this phase's work is reported in the post-perform part of the phase.
        this.postPerformWork = 100;
    }
    
    @Override
    protected IStatus completeOnInstall( IProgressMonitor monitor, IProfile profile, Map properties )
    {
        if ( monitor.isCanceled() )
        {
            return Status.CANCEL_STATUS;
        }
                
        // Every exception is caught here, so shortcut problems never change the phase result; only
        // cancellation does.
        try
        {
            createShortcuts( monitor, profile );
        }
        catch ( Exception ex )
        {
            // do not terminate installation if we cannot create 
            // shortcuts on any reason

            InstallLog.install().log(Level.WARNING, "Can not create shortcuts", ex);
            // The status carries the exception, so whoever reads the warnings context can show its
            // cause.
            IStatus warning = new Status(IStatus.WARNING, "com.privavik.pulse.installer.processor.offline", warningMessage, ex);
            warningsContext.addWarning(warning);
        }
        
        if ( monitor.isCanceled() )
        {
            return Status.CANCEL_STATUS;
        }

        return Status.OK_STATUS;
    }
    
    private void createShortcuts( IProgressMonitor monitor, IProfile profile) throws IOException, CoreException, TypedContextInitException
    {
        // 2 ticks: 1 for finding the executable name and 1 once the sync is done.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 2);

        String executableFilename = getExecutableName(profile, subMonitor.newChild(1) );

        List<ShortcutDefinition> shortcutDefinitions = getShortcutsInformationContext().getAllShortcutDefinitions(profile, executableFilename);

        // Stays null unless the external-lineup branch resolves a group; the same value is later
        // applied to the uninstaller shortcut.
        String group = null;  

        // Group and icon branding happen only for an instance with an external lineup.
        if (installerInstanceContext.getInstallerInstance().getExternalLineup() != null) {
            InProductOneMetaProvider metaProvider = new InProductOneMetaProvider(profile, PulseCreateShortcuts.class);
            // The product's meta is opened only if it exists, and it is always closed in the
            // finally below, even when reading the group throws.
            if(metaProvider.hasOneMeta()) {
                metaProvider.open();
                try {
                    MValued shortcutsGroup = metaProvider.getInstallerInstanceContext().getInstallerInstance().getRuntimeSettings().getShortcutGroup();
                    // A missing or empty group setting leaves the default groups in place.
                    // Otherwise the value is used as a text key, and the configured text for that
                    // key becomes the group of every shortcut.
                    if(shortcutsGroup != null && shortcutsGroup.getValue().length() > 0) {
                        TextKey key = TextKey.resolve(shortcutsGroup.getValue());
                        group = metaProvider.getConfigurationContext().get(key);
                        if(group != null) {
                            for ( ShortcutDefinition shortcutDefinition: shortcutDefinitions) {
                                shortcutDefinition.setGroup(group);
                            }
                        
                        }                            
                    }
                } finally {
                    metaProvider.close();
                }
            }
            
            //obtaining new branded icon for mac
            if ("macosx".equals(Platform.getOS())) {
                // If the executable is, for example, "Eclipse.app/Contents/MacOS/eclipse", the two
                // getParentFile calls go up from MacOS to Contents. That gives
                // Contents/Info.plist, and the icon is looked up in Contents/Resources.
                File parentDirectory = new File(profile.getProperty( IProfile.PROP_INSTALL_FOLDER ) ); //getting path to installed product
                File eclipseFolder = new File(parentDirectory, executableFilename); //getting path to the product executable
                File macFolder = eclipseFolder.getParentFile().getParentFile(); //getting base folder for mac package
                File infoPlistFile = new File (macFolder, "Info.plist"); //getting path to "Info.plist" file 
                
                if (infoPlistFile.exists()) {
                    try {
                        String macShortcutFileName = getMacShortcutFileName(infoPlistFile);
                        if (macShortcutFileName != null) {
                            File brandedMacshortcutFile = new File(infoPlistFile.getParentFile(), "Resources/" + macShortcutFileName);
                            if (brandedMacshortcutFile != null && brandedMacshortcutFile.exists()) {
                                //now we have to include a new icon for mac shortcut
                                //this would be used in syncShortcusts() method later on.
                                for ( ShortcutDefinition shortcutDefinition: shortcutDefinitions) {
                                    shortcutDefinition.setIconBytes(null);
                                    shortcutDefinition.setBrandedIconFile(brandedMacshortcutFile);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.getLogger(P2Bridge.class.getName()).log(Level.SEVERE, "An error occurred while parsing 'Info.plist' file.", e);
                    }
                }
                else {
                    Logger.getLogger(P2Bridge.class.getName()).log(Level.SEVERE, "Unable to find 'Info.plist' file - " + infoPlistFile.getAbsolutePath());
                }
            }
            
            //obtaing an image icon for windows
            if ("win32".equals(Platform.getOS())) {
                // On Windows each shortcut takes its icon from the product executable itself, and
                // the embedded icon bytes are cleared.
                for(ShortcutDefinition shortcutDefinition: shortcutDefinitions) {
                    shortcutDefinition.setIconBytes(null);
                    shortcutDefinition.setBrandedIconFile(new File( profile.getProperty( IProfile.PROP_INSTALL_FOLDER ), executableFilename));
                }
            }
        }        

        ShortcutDefinition uninstallerShortcutDefinition = null;
         // The uninstaller shortcut is built only when the instance has an uninstaller; otherwise
         // null is passed to the sync.
         if ( installerInstanceContext.getInstallerInstance().hasUninstaller() )
         {
            final File baseDir = getUninstallerBaseDir( profile );
            String executable = getUninstallerExecutable( baseDir );
            
            uninstallerShortcutDefinition = getShortcutsInformationContext().getUninstallerShortcutDefinition( profile,  executable );
         
            if (group != null) {
                uninstallerShortcutDefinition.setGroup(group);
            }
         }
        
        // The undo runnable is registered before the sync, so a rollback can restore the previous
        // shortcuts even if the sync fails partway.
        IUndoShortcutsDefinition undoShortcutsDefinition = ShortcutServices.getDefault().getUndoShortcutsDefinition( getBlueprint().getPrimaryID(), subMonitor.newChild(0));
        UndoShortcutCreationRunnable undoShortcutRunnable = new UndoShortcutCreationRunnable( undoShortcutsDefinition );
        undoInstallContext.addUndoRunnable( undoShortcutRunnable );        
        ShortcutServices.getDefault().syncShortcuts( getBlueprint().getPrimaryID(), shortcutDefinitions, uninstallerShortcutDefinition );
        subMonitor.worked(1);
    }
    
    /**
     * Scans line by line for the CFBundleIconFile key and takes the next line as its value, minus
     * the string tags. For example, "<string>app.icns</string>" gives "app.icns". It returns null
     * when the key is missing.
     */
    private static String getMacShortcutFileName(File infoPlistFile) throws Exception {
        FileReader fileReader = new FileReader(infoPlistFile);
        BufferedReader reader = new BufferedReader(fileReader);
        try {
            String line = reader.readLine();
            while (line != null) {
                if (line.trim().contains("<key>CFBundleIconFile</key>")) {
                    line = reader.readLine();
                    return line.trim().replace("<string>", "").replace("</string>", "");
                }
                line = reader.readLine();
            }
            return null;
        } finally {
            reader.close();
        }
    }

    /**
     * Returns the first directory entry, in listFiles order, whose name starts with
     * "one-uninstall" and that is not a .ini file, after making it executable. It returns null
     * when none matches.
     */
    private String getUninstallerExecutable( File uninstallerBaseDir ) 
    {
        File oneUninstall = null;
        for ( File file: uninstallerBaseDir.listFiles() ) 
        {
            if ( file.getAbsolutePath().endsWith(".ini") )
            {
                continue;
            }
            
            if ( file.getName().startsWith("one-uninstall") )
            {
                // For a macOS bundle, the binary inside is returned as a path relative to the
                // install folder, for example
                // "Uninstaller/one-uninstall.app/Contents/MacOS/one-uninstall". Every other match
                // is returned as an absolute path.
                if ( file.getName().endsWith(".app") ) 
                {
                    // Mac bundle
                    File executableFile = new File(file, "Contents/MacOS/one-uninstall");
                    if ( executableFile.exists() )
                    {
                        makeExecutable(executableFile);
                        
                        return new StringBuilder(uninstallerBaseDir.getName()).append("/")
                                                           .append(file.getName())
                                                           .append("/Contents/MacOS/one-uninstall").toString();
                    }
                }
                // Also reached for a .app bundle without the inner binary; the bundle itself is
                // then used.
                oneUninstall = file;
                break;
            }
        }
        if ( oneUninstall == null )
        {
            return null;
        }
        
        makeExecutable(oneUninstall);
        
        return oneUninstall.getAbsolutePath();
    }
    
    private String getExecutableName(IProfile profile, IProgressMonitor monitor ) 
    {
    	// An alternate executable set on the P2 context takes precedence over the launcher's name
    	// for the profile.
    	String alternate = profileP2Context.getAlternateExecutable();
    	if (alternate != null)
    		return alternate;

    	return P2LauncherServices.getDefault().getExecutableFilename(profile, monitor);
    }

    private File getUninstallerBaseDir( IProfile profile ) 
    {
        String destination = profile.getProperty( IProfile.PROP_INSTALL_FOLDER );
        
        // Returns null when the profile has no install folder.
        if ( destination == null || destination.length() == 0 )
        {
            return null;
        }
        
        File destinationDir= new File ( destination, "Uninstaller" );
        if ( ! destinationDir.exists() )
        {
            // Created if missing, so the listing in getUninstallerExecutable has a folder to read.
            destinationDir.mkdirs();
        }
        return destinationDir;
    }

    
    private void makeExecutable(File executableFile) 
    {
        // Windows has no execute bit, so nothing needs to be done there.
        if ( "win32".equals(Platform.getOS()) )
        {
            // no-op for windows
            return;
        }
        
        try 
        {
            // Uses a chmod found in a standard location, or falls back to a plain "chmod" looked
            // up on the PATH. It waits for the process; any failure is only logged.
            File file = DeliveryPackageProfileShortcuts.findStandardExecutable("chmod");
            ProcessBuilder pb = new ProcessBuilder( 
                                      file != null ? file.getAbsolutePath() : "chmod", "u+x",
                                      executableFile.getAbsolutePath());
            Process process = pb.start();            
            process.waitFor();
        } 
        catch ( Exception ex ) 
        {
            InstallLog.install().log(Level.WARNING, "Unable to set executable permission", ex);
        }
    }

    private IShortcutsInformationContext getShortcutsInformationContext()
    {
        return shortcuts;
    }

    private IClientBlueprintMeta getBlueprint() 
    {
        return this.blueprint;
    }
}
