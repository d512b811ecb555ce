/*
 * Builds the shortcut records for an offline install and places them in the shortcuts context: a
 * primary shortcut, any additional shortcuts, and an uninstaller shortcut. It reads the profile's
 * blueprint and the installer instance from shared contexts. Names, descriptions, groups and icons
 * are resolved through configuration keys, and on macOS it computes .app bundle paths beside a
 * coexistent profile directory. When the installer instance has an external lineup, that lineup's
 * branding replaces the primary shortcut and its uninstaller is used instead. Any exception
 * becomes a warning and disables shortcut updating, so the sequence still moves on.
 */
package com.privavik.pulse.installer.processor.offline.initialize;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IBlueprintTitleContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IProfileInstallDirectoriesContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IShortcutsInformationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MBlueprintFromInstaller;
import com.privavik.pulse.installer.model.MIcon;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MPrimaryShortcut;
import com.privavik.pulse.installer.model.MRuntimeSettings;
import com.privavik.pulse.installer.model.MShortcut;
import com.privavik.pulse.installer.model.MUninstaller;
import com.privavik.pulse.installer.model.MValued;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.common.CommonShortcutKeys;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

@ContextConsumer( { IInstallerInstanceContext.class, IProfileP2Context.class, IConfigurationContext.class,
    IProfileInstallDirectoriesContext.class } )
@ContextProvider( { IShortcutsInformationContext.class, IBlueprintTitleContext.class, IInstallerWarningContext.class } )
@ConfigurationConsumer( { InitializeShortcutsInformationKeys.class, CommonShortcutKeys.class } )
public class InitializeShortcutsInformationProcessor extends ProcessorWithFatalErrorHandling
{
    public int getTotalWork()
    {
        return 1;
    }

    // Runs the whole build inside one try block. Context setters that succeed before a failure
    // keep their values, and the catch only adds a warning and clears the updating flag.
    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception
    {
        IShortcutsInformationContext shortcutsInformationContext = getContextProvider().getContext( IShortcutsInformationContext.class );
        
        MInstallerInstance installerInstance = getContextProvider().getContext(
            IInstallerInstanceContext.class ).getInstallerInstance();
        
        try
        {
            // Updating is enabled only after this lookup succeeds. If the lookup throws, the catch
            // sets the flag to false.
            IClientBlueprintMeta blueprint = getContextProvider().getContext( IProfileP2Context.class ).getBlueprintForProfile();
            
            // if we get past this point, update shortcuts
            getContextProvider().getContext( IShortcutsInformationContext.class ).setShortcutUpdatingEnabled( true );
            
            // initialize the title from the blueprint branding if it is not set yet
            String title = getContextProvider().getContext( IBlueprintTitleContext.class )
                .getBlueprintTitle();
            // A title already in the context is kept. Only a missing title is filled from the
            // blueprint branding.
            if( title == null )
            {
                title = blueprint.getBranding().getTitle();
                getContextProvider().getContext( IBlueprintTitleContext.class ).setBlueprintTitle( title, false );
            }
            
            // The shortcut title falls back in order: the configured override, then the branding
            // shortcut name (only when an external lineup exists), then the title. For example,
            // with no override and no lineup, a title of "Foo" becomes the shortcut title.
            String shortcutTitle = getConfigurationContext().get( InitializeShortcutsInformationKeys.PRIMARY_SHORTCUT_NAME_OVERRIDE );
            if( shortcutTitle == null && installerInstance.getExternalLineup() != null ) {
                shortcutTitle = blueprint.getBranding().getShortcutName();
            }
            if( shortcutTitle == null ) {
                shortcutTitle = title;
            }
            
            // One timestamp is shared by every shortcut recorded in this run.
            Date date = new Date( );
            
            IProfileInstallDirectoriesContext profileDirs = getContextProvider().getContext( IProfileInstallDirectoriesContext.class );
            
            File impliedInstallPath = null;
            // On macOS with a coexistent profile, a profile directory /x/Foo implies an app path
            // of /x/Foo.app. In every other case the path stays null.
            if( "macosx".equals( Platform.getOS( ) ) ) {
                if( profileDirs.isProfileCoexistent() ) {
                    String impliedName = profileDirs.getProfileDirectory().getName() + ".app";
                    impliedInstallPath = new File( profileDirs.getProfileDirectory().getParentFile(), impliedName );
                }
            }
            
            // initialize shortcuts
            MUninstaller uninstaller = null;
            // Without a profile, no primary or additional shortcuts are taken from it and no
            // uninstaller comes from it.
            if( getProfile() != null )
            {
            	MPrimaryShortcut shortcut = getPrimaryShortcut();
            	// The primary shortcut takes the computed shortcut title, not a name resolved from
            	// the model.
            	if( shortcut != null ) {
                    // initialize primary shortcut
                    shortcutsInformationContext.setPrimaryShortcut( shortcutTitle,
                        getDescription( shortcut ),
                        getShortcutGroup( hasDesktopShortcut() ),
                        getIconBytes( shortcut ),
                        date,
                        blueprint.getPrimaryID(),
                        getShortcutArguments( shortcut ),
                        impliedInstallPath );
            	}
                
                // initialize additional shortcuts
                Set<MShortcut> additionalShortcuts = getShortcuts();
                // Additional shortcuts, unlike the primary one, get their names through
                // configuration keys, and they carry no implied install path.
                if( additionalShortcuts != null )
                {
                    for( MShortcut info : additionalShortcuts )
                    {
                    	shortcutsInformationContext.addShortcut( getShortcutName( info ),
                    	    getDescription( info ),
                    	    getShortcutGroup( hasDesktopShortcut() ),
                    	    getIconBytes( info ),
                    	    date,
                    	    blueprint.getPrimaryID(),
                    	    getShortcutArguments( info ) );
                    }
                }
                uninstaller = getProfile().getUninstaller();
            }
            
            // With an external lineup, this call overwrites any primary shortcut set above. It
            // uses branding text and image and no arguments, and it also replaces the profile's
            // uninstaller.
            if( installerInstance.getExternalLineup() != null ) {
                shortcutsInformationContext.setPrimaryShortcut( shortcutTitle,
                    blueprint.getBranding().getDescription(),
                    getShortcutGroup( hasDesktopShortcut() ),
                    blueprint.getBranding().getImage(),
                    date,
                    blueprint.getPrimaryID(),
                    null,
                    impliedInstallPath );
                uninstaller = installerInstance.getExternalLineup().getUninstaller();
                if( uninstaller != null ) {
                    MShortcut shortcutModel = uninstaller.getShortcut();
                    if( shortcutModel != null ) {
                        // The lineup uninstaller's shortcut model is rewritten in place, so later
                        // lookups read these new strings as the name and description.
                        shortcutModel.setDescription( "Removes " + shortcutTitle + " from this system." );
                        shortcutModel.setName( "Uninstall " + shortcutTitle );
                    }
                    uninstaller.setName( shortcutTitle );
                }
            }
            
            // initialize uninstaller shortcut
            if( uninstaller != null && uninstaller.getShortcut() != null )
            {
                // The resolved name acts as a MessageFormat pattern with the shortcut title as
                // argument 0. For example, a pattern "Remove {0}" with title "Foo" gives "Remove
                // Foo".
                String uninstallTitle = MessageFormat.format( getUninstallerShortcutPattern( uninstaller ), new Object[] { shortcutTitle } );

                // special handling for OSX, where a coexistent profile gets the uninstaller
                // as a separate app bundle next to the profile directory
                String shortcutGroup = getUninstallShortcutGroup( ! "macosx".equals( Platform.getOS( ) ) );
                // The install location is only calculated on macOS with a coexistent profile.
                // Everywhere else installedApp stays null.
                File installLocationOverride = null;
                File installedApp = null;
                if( "macosx".equals( Platform.getOS( ) ) ) {
                    if( profileDirs.isProfileCoexistent() ) {
                        installLocationOverride = profileDirs.getProfileDirectory().getParentFile();
                        if( shortcutGroup != null ) {
                            installLocationOverride = new File(
                                installLocationOverride, shortcutGroup );
                        }
                        
                        // For a profile in /x/Foo with group "G", the uninstaller bundle becomes
                        // /x/G/<uninstallTitle>.app.
                        installedApp = new File( installLocationOverride, uninstallTitle + ".app" );
                    }
                    else {
                        // A non-coexistent macOS profile drops the uninstall group and uses the
                        // plain runtime shortcut group.
                        shortcutGroup = getShortcutGroup( false );
                    }
                }
                
                
                shortcutsInformationContext.setUninstallerShortcut( uninstallTitle,
                    getUninstallerDescription( uninstaller ),
                    shortcutGroup,
                    getUninstallerIconBytes( uninstaller ),
                    date, blueprint.getPrimaryID(), null, installedApp );
            }
        }
        catch( Exception ex )
        {
            // Fetched again here so the catch does not depend on anything assigned inside the try
            // block.
            IConfigurationContext configurationContext = getConfigurationContext();
            
            // allow us to continue without shortcut information, if an exception it thrown
            String warningMessage = configurationContext.get( CommonShortcutKeys.WARNING_MESSAGE );
            Status status = new Status( IStatus.WARNING, "com.privavik.pulse.installer.processor.offline", warningMessage, ex );
            InstallLog.install().log(Level.WARNING, warningMessage, ex);
            getContextProvider().getContext( IInstallerWarningContext.class ).addWarning( status );
            
            // shortcut updating should not be enabled
            shortcutsInformationContext.setShortcutUpdatingEnabled( false );
        }
        // The sequence continues whether or not shortcut information could be built.
        return SequenceResult.createNext();
    }

    // A blueprint embedded in the installer takes precedence over the catalog blueprint.
    private MPrimaryShortcut getPrimaryShortcut( )
    {
        MBlueprintFromInstaller blueprintFromInstaller = getProfile().getBlueprint().getBlueprintFromInstaller();
        if( blueprintFromInstaller != null )
            return blueprintFromInstaller.getPrimaryShortcut();
        return getProfile().getBlueprint().getBlueprintFromCatalog().getPrimaryShortcut();
    }

    // Uses the same source order as the primary shortcut lookup, so both come from the same
    // blueprint.
    private Set<MShortcut> getShortcuts( )
    {
        MBlueprintFromInstaller blueprintFromInstaller = getProfile().getBlueprint().getBlueprintFromInstaller();
        if( blueprintFromInstaller != null )
            return blueprintFromInstaller.getShortcuts();
        return getProfile().getBlueprint().getBlueprintFromCatalog().getShortcuts();
    }

    // The model's name is a text key reference, and the displayed string comes from configuration.
    private String getShortcutName( MShortcut shortcut )
    {
        TextKey key = TextKey.resolve( shortcut.getName() );
        return getConfigurationContext().get( key );
    }

    private String getDescription( MPrimaryShortcut shortcut )
    {
        TextKey key = TextKey.resolve( shortcut.getDescription() );
        return getConfigurationContext().get( key );
    }
    
    // hasDesktopShortcut always returns false, so every call here ends up on the runtime settings
    // path. An unset or empty group value yields null.
    private String getShortcutGroup( boolean hasDesktopShortcut )
    {
        if( hasDesktopShortcut )
            return "desktop";
        
        MValued shortcutGroup = getRuntimeSettings().getShortcutGroup();
        if( shortcutGroup != null && shortcutGroup.getValue().length() != 0 )
        {
            TextKey key = TextKey.resolve( shortcutGroup.getValue() );
            return getConfigurationContext().get( key );
        }
        
        return null;
    }

    // Each argument is trimmed and joined with single spaces. For example, [" -a ", "b "] becomes
    // "-a b". A null argument list gives null.
    private String getShortcutArguments( MPrimaryShortcut primaryShortcut )
    {
        if( primaryShortcut.getArguments() == null )
            return null;
        StringBuffer arguments = new StringBuffer( );
        for( String argument : primaryShortcut.getArguments() )
        {
            arguments.append( argument.trim() ).append( ' ' );
        }
        return arguments.toString().trim();
    }

    // The returned string is used as a MessageFormat pattern by the caller.
    private String getUninstallerShortcutPattern( MUninstaller uninstaller )
    {
        TextKey key = TextKey.resolve( uninstaller.getShortcut().getName() );
        return getConfigurationContext().get( key );
    }
    
    private String getUninstallerDescription( MUninstaller uninstaller )
    {
        TextKey key = TextKey.resolve( uninstaller.getShortcut().getDescription() );
        return getConfigurationContext().get( key );
    }
    
    // Returns null when no icon matches the current platform.
    private byte[] getUninstallerIconBytes( MUninstaller uninstaller ) throws IOException
    {
        MIcon icon = getIcon( uninstaller.getShortcut() );
        if( icon == null )
            return null;
        return getImage( icon );
    }
    
    // The base group is the runtime shortcut group only when the flag is true. A non-empty
    // uninstall group is appended after a slash: "Apps" plus "Remove" gives "Apps/Remove", and a
    // null base gives just "Remove". Otherwise the base group is returned unchanged.
    private String getUninstallShortcutGroup( boolean hasDesktopShortcut )
    {
        String shortcutGroup = hasDesktopShortcut ? getShortcutGroup( false ) : null;

        MValued uninstallShortcutGroup = getRuntimeSettings().getUninstallShortcutGroup();
        if( uninstallShortcutGroup != null && uninstallShortcutGroup.getValue().length() != 0 )
        {
            TextKey key = TextKey.resolve( uninstallShortcutGroup.getValue() );
            String uninstallGroup = getConfigurationContext().get( key );
            if( uninstallGroup != null && uninstallGroup.length() != 0 )
            {
                return ( ( shortcutGroup == null ) ? "" : shortcutGroup + "/" ) + uninstallGroup;
            }
        }
        
        return shortcutGroup;
    }

    private boolean hasDesktopShortcut( )
    {
        return false;
    }

    // Returns null when no icon matches the current platform or the image key resolves to no
    // stream.
    private byte[] getIconBytes( MPrimaryShortcut shortcut ) throws IOException
    {
        MIcon icon = getIcon( shortcut );
        if( icon == null )
            return null;
        
        return getImage( icon );
    }

    // The array is sized from the stream's reported length and filled until it is full or the
    // stream ends. Any bytes not read stay zero in the returned array.
    private byte[] getImage( MIcon icon ) throws IOException
    {
        ImageKey key = ImageKey.resolve( icon.getSrc() );
        NamedInputStream input = getConfigurationContext().get( key );
        if( input == null )
            return null;
        byte[] bytes = new byte[ (int)input.getLength( ) ];
        int total = 0;
        while( total < bytes.length )
        {
            int count = input.read( bytes, total, bytes.length - total );
            if( count < 0 )
                break;
            total += count;
        }
        return bytes;
    }

    // Returns null when nothing matches, including on an operating system for which
    // getPlatformString gives null.
    private MIcon getIcon( MPrimaryShortcut shortcut )
    {
        // the last icon matching the current platform wins
        MIcon singleIcon = null;
        for( MIcon icon : shortcut.getIcons() )
        {
            if( icon.getOs().equals( getPlatformString( ) ) )
                singleIcon = icon;
        }
        return singleIcon;
    }

    // Maps the platform OS constant to the names used in icon models. Any other OS gives null.
    private String getPlatformString( )
    {
        String os = Platform.getOS( );
        if( os.equals( Platform.OS_WIN32 ) )
            return "windows";
        if( os.equals( Platform.OS_MACOSX ) )
            return "macosx";
        if( os.equals( Platform.OS_LINUX ) )
            return "linux";
        return null;
    }

    private IConfigurationContext getConfigurationContext( )
    {
        return getContextProvider().getContext( IConfigurationContext.class );
    }

    private MInstallProfile getProfile( )
    {
        return getContextProvider().getContext( IInstallerInstanceContext.class )
            .getInstallerInstance().getProfile();
    }
    
    private MRuntimeSettings getRuntimeSettings( )
    {
        return getContextProvider().getContext(
            IInstallerInstanceContext.class ).getInstallerInstance().getRuntimeSettings();
    }

    // Sets a configured, user-facing description for a fatal error raised by this step.
    protected boolean describeError( IStatus errorStatus, IUnexpectedErrorContext errorContext )
    {
        errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class )
            .get( InitializeShortcutsInformationKeys.ERROR_DESCRIPTION ) );
        return true;
    }
}
