/*
 * Resolves the unattended setting directory.profile to an existing p2 installation and publishes
 * its blueprint as the actionable blueprint for later steps. runWithErrorHandling reads the
 * setting, searches the profile registry through getInstalledBlueprint, and then either stores the
 * blueprint in the actionable blueprint context or throws. The inherited fatal error handling then
 * calls describeError, which turns the thrown exception type into a user-facing description from
 * the configuration context.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * Looks up the existing installation given by the unattended profile directory
 * setting and registers its blueprint as the actionable one.
 */
@ContextConsumer({
	IUnattendedSettingsContext.class,
	IConfigurationContext.class
})
@ContextProvider({
	IActionableBlueprintContext.class
})
@ConfigurationConsumer({
	UnattendedFailureKeys.class
})
public class UnattendedCheckActionableProfile extends ProcessorWithFatalErrorHandling {

    // Maps the failure to a configured description. A missing setting and an invalid setting each
    // get their own text, and any other exception, such as one from the registry lookup, falls
    // back to the profile-not-found text; every branch returns true.
    protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
        Throwable exception = status.getException();
        if ( exception instanceof UnattendedMissingSettingException ) {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION ) );
            return true;
        } else if ( exception instanceof UnattendedInvalidSettingException ) {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION ) );
            return true;
        } else {
            errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( UnattendedFailureKeys.PROFILE_NOT_FOUND_ERROR_DESCRIPTION ) );
            return true;
        }
    }
    
    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
		IUnattendedSettingsContext settings = getContextProvider().getContext( IUnattendedSettingsContext.class );
		
		String profileLocation = settings.getSetting( "directory.profile" );
		// Without the setting there is nothing to match against, so this is reported as a missing
		// setting rather than an invalid one.
		if ( profileLocation == null ) {
			throw new UnattendedMissingSettingException( "directory.profile", "The directory of the installation must be specified" );
		}

		ClientBlueprint blueprint = getInstalledBlueprint( profileLocation, monitor );
		// A null result means no registered profile has an install folder equal to the given path,
		// for example a mistyped directory, so it is reported as an invalid setting.
		if ( blueprint == null ) {
			throw new UnattendedInvalidSettingException( "directory.profile", "No installation was found at [" + profileLocation + "]" );
		}
		
		// use blueprint
        getContextProvider().getContext( IActionableBlueprintContext.class ).setActionableBlueprint( blueprint );
        
        return SequenceResult.createNext();
    }
	
    // Scans the profiles in the p2 registry and returns the blueprint of the first one whose
    // install folder property equals profileLocation, or null if none matches.
    private ClientBlueprint getInstalledBlueprint( String profileLocation, IProgressMonitor monitor ) {
        if ( profileLocation == null ) {
            return null;
        }
        File installDir = new File( profileLocation );
        IProfile[] profiles = P2Provider.service( IProfileRegistry.class ).getProfiles();
        ClientBlueprint latest = null;
        for ( IProfile profile : profiles ) {
            String profileInstallFolder = profile.getProperty( IProfile.PROP_INSTALL_FOLDER );
            if ( profileInstallFolder == null ) {
                continue;
            }
            File profileInstallDir = new File( profileInstallFolder );
            // File.equals compares the abstract pathnames without resolving them, so a relative
            // setting or a different spelling of the same folder does not match.
            if ( installDir.equals( profileInstallDir ) ) {
                latest = ClientBlueprintServices.getBlueprint( profile, monitor );
                // Only the first matching profile is used.
                break;
            }
        }
        return latest;
    }


}
