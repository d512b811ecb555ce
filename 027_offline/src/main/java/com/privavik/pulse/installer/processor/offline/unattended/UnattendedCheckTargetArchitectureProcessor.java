/*
 * Determines the target OS, windowing system, architecture, language and country for the profile
 * and stores them in IProfileTargetEnvironmentContext. The locale comes from the running
 * environment. The platform triple comes from the only available platform when there is exactly
 * one, and otherwise from the osgi.os, osgi.ws and osgi.arch settings. The triple must then match
 * an entry in the installer's supported platforms, with a limited arch substitution for
 * macosx/carbon, and also an entry among the platforms available on this system; if not, an
 * UnattendedInvalidSettingException stops the step. Language and country are stored before any
 * platform check, so they are set even when the step fails.
 */
package com.privavik.pulse.installer.processor.offline.unattended;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IAlternateSupportedPlatformsContext;
import com.privavik.pulse.installer.context.base.IAvailableArchitecturesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IProfileTargetEnvironmentContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.AbstractSupportedPlatform;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MSupportedPlatforms;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

@ContextConsumer({ IAvailableArchitecturesContext.class, IUnattendedSettingsContext.class, IConfigurationContext.class, IInstallerInstanceContext.class })
@ContextOptionalConsumer( IAlternateSupportedPlatformsContext.class )
@ContextProvider( IProfileTargetEnvironmentContext.class )
@ConfigurationConsumer({ UnattendedCheckTargetArchitectureKeys.class, UnattendedFailureKeys.class })
public class UnattendedCheckTargetArchitectureProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
		IProfileTargetEnvironmentContext context = getContextProvider().getContext( IProfileTargetEnvironmentContext.class );

		// Splits at the first underscore: "en_US" gives language "en" and country "US", while "de"
		// gives language "de" and a null country.
		String nl = P2Provider.service( EnvironmentInfo.class ).getNL();
		int idx = nl.indexOf( '_' );
		String language = nl;
		String country = null;
		if( idx > -1 ) {
			language = nl.substring( 0, idx );
			country = nl.substring( idx + 1 );
		}
		context.setLanguageCode( language );
		context.setCountryCode( country );
		
		@SuppressWarnings( "unchecked" )
		SortedSet<AbstractSupportedPlatform> availablePlatforms = getContextProvider().getContext( IAvailableArchitecturesContext.class ).getAvailablePlatforms();
		String os = null;
		String arch = null;
		String ws = null;
		// With exactly one available platform the settings are never read, so any osgi.* values
		// supplied are ignored.
		if( availablePlatforms.size() == 1 ) {
			AbstractSupportedPlatform platform = availablePlatforms.iterator().next();
			os = platform.getOs();
			ws = platform.getWs();
			arch = platform.getArch();
		} else {
			// Each of the three settings must be present and non-empty; the first one missing
			// stops the step with UnattendedMissingSettingException.
			IUnattendedSettingsContext settings = getContextProvider().getContext( IUnattendedSettingsContext.class );
			
			os = settings.getSetting( "osgi.os" );
			if( os == null || os.length() == 0 ) {
				throw new UnattendedMissingSettingException( "osgi.os", "The OSGi OS must be specified for new installations" );
			}
	
			ws = settings.getSetting( "osgi.ws" );
			if( ws == null || ws.length() == 0 ) {
				throw new UnattendedMissingSettingException( "osgi.ws", "The OSGi WS must be specified for new installations" );
			}

			arch = settings.getSetting( "osgi.arch" );
			if( arch == null || arch.length() == 0 ) {
				throw new UnattendedMissingSettingException( "osgi.arch", "The OSGi arach must be specified for new installations" );
			}
		}
		
		// the requested platform must be supported by the installer and available on this system
		MInstallerInstance instance = getContextProvider().getContext( IInstallerInstanceContext.class ).getInstallerInstance();
		MSupportedPlatforms platforms = null;
		// The alternate context is optional. Its platforms are used when it exists and returns a
		// non-null list; otherwise the installer profile's list is used.
		IAlternateSupportedPlatformsContext alternatePlatforms = getContextProvider().getContext( IAlternateSupportedPlatformsContext.class );
		if( alternatePlatforms != null ) {
			platforms = alternatePlatforms.getSupportedPlatforms();
		}
		if( platforms == null ) {
			platforms = instance.getProfile().getSupportedPlatforms();
		}
		boolean platformFound = false;
		boolean available = false;
		@SuppressWarnings( "unchecked" )
		SortedSet<AbstractSupportedPlatform> allPlatforms = platforms.getAllPlatforms();
		// Looks for a supported entry with the same os and ws, and an exact arch match ends the
		// search. For macosx/carbon a different arch is accepted and copied into arch, unless
		// either side is x86_64. For example, a request for "ppc" meeting a carbon entry with arch
		// "x86" turns arch into "x86". The first qualifying entry in sorted order wins.
		for( AbstractSupportedPlatform platform : allPlatforms ) {
			if( platform.getOs().equals( os ) && platform.getWs().equals( ws ) ) {
				if( platform.getArch().equals( arch ) ) {
					platformFound = true;
					break;
				} else if( platform.getOs().equals( "macosx" ) && 
					platform.getWs().equals( "carbon" ) ) {
					if( platform.getArch().equals( "x86_64" ) || arch.equals( "x86_64" ) ) {
						// x86_64 cannot be substituted with any other platform
					} else {
						// for carbon any arch works, just continue
						arch = platform.getArch();
						platformFound = true;
						break;
					}
				}
			}
		}
		
		// The second pass needs the exact, possibly substituted, triple among the system's
		// available platforms. Each kind of failure only logs a warning here and leaves available
		// false.
		if( platformFound ) {
			for( AbstractSupportedPlatform platform : availablePlatforms ) {
				if( platform.getOs().equals( os ) && 
					platform.getWs().equals( ws ) && 
					platform.getArch().equals( arch ) ) {
					available = true;
					break;
				}
			}
			if( !available ) {
				InstallLog.install().log( Level.WARNING, "Specified OS/architecture/ws pairing is not supported by this operating system" +
						" - specified os=" + os + ";arch=" + arch + ";ws=" + ws );
			}
		} else {
			InstallLog.install().log( Level.WARNING, "Specified OS/architecture/ws pairing is not supported by this installer" +
					" - specified os=" + os + ";arch=" + arch + ";ws=" + ws );
		}
			
		// available can become true only after platformFound, so this single throw covers both the
		// unsupported case and the unavailable case.
		if( !available ) {
			throw new UnattendedInvalidSettingException( "osgi.arch/osgi.ws", "The architecture/OS/ws pairing is invalid for your platform; specified os=" + os + ";arch=" + arch + ";ws=" + ws );
		}
	
		// Conversion through fromOSGiString happens only after validation, so only triples found
		// in both platform lists reach the context.
		context.setOperatingSystem( IProfileTargetEnvironmentContext.OperatingSystem.fromOSGiString( os ) );
		context.setWindowingSystem( IProfileTargetEnvironmentContext.WindowingSystem.fromOSGiString( ws ) );
		context.setArchitecture( IProfileTargetEnvironmentContext.Architecture.fromOSGiString( arch ) );
		
		return SequenceResult.createNext();
	}
	
	// Always returns true. The setting exceptions get the generic texts from
	// UnattendedFailureKeys, and any other cause, such as a failing context lookup, gets this
	// processor's ERROR_DESCRIPTION.
	protected boolean describeError( IStatus failure, IUnexpectedErrorContext errorContext ) {
		Throwable cause = failure.getException();

		if( cause instanceof UnattendedMissingSettingException ) {
			errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(
					UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION));
			return true;
		}
		
		if( cause instanceof UnattendedInvalidSettingException ) {
			errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(
					UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION));
			return true;
		}
		
		errorContext.setSimpleErrorDescription(getContextProvider().getContext(IConfigurationContext.class).get(
				UnattendedCheckTargetArchitectureKeys.ERROR_DESCRIPTION));
		return true;
	}
}
