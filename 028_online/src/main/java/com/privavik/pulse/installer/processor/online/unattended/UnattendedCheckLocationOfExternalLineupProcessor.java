/*
 * Reads the required "external.lineup.uri" unattended setting, parses it into a URI, and stores it
 * in the external lineup location context that this processor provides. A missing setting and an
 * unparsable value fail with separate exception types. describeError turns each type into its
 * configured error description, and both share the same setting name. On success the sequence
 * simply continues to the next step.
 */
package com.privavik.pulse.installer.processor.online.unattended;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IExternalLineupLocationContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.unattended.UnattendedFailureKeys;
import com.privavik.pulse.installer.processor.offline.unattended.UnattendedInvalidSettingException;
import com.privavik.pulse.installer.processor.offline.unattended.UnattendedMissingSettingException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Processes the location of the external lineup for unattended installation
 */
@ContextConsumer( { IConfigurationContext.class,
		IUnattendedSettingsContext.class } )
@ContextProvider( { IExternalLineupLocationContext.class } )
@ConfigurationConsumer( UnattendedFailureKeys.class )
public class UnattendedCheckLocationOfExternalLineupProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling( IProgressMonitor monitor )
			throws Exception {
		IExternalLineupLocationContext lineupLocation = getContextProvider()
				.getContext( IExternalLineupLocationContext.class );
		IUnattendedSettingsContext unattendedSettings = getContextProvider()
				.getContext( IUnattendedSettingsContext.class );

		String extLineup = unattendedSettings.getSetting( "external.lineup.uri" );
		// There is no default location. Unattended runs have to name the lineup explicitly, so an
		// absent setting stops the sequence.
		if (extLineup == null) {
			throw new UnattendedMissingSettingException(
					"external.lineup.uri",
					"The external lineup location must be specified for unattended installations" );
		}

		// Any exception from parsing or storing the URI is reported as an invalid setting that
		// quotes the raw value.
		try {
			lineupLocation.setExternalLineupLocation( URIUtil
					.fromString( extLineup ) );
		} catch (Exception e) {
			UnattendedInvalidSettingException problem = new UnattendedInvalidSettingException(
					"external.lineup.uri", "Not a valid URL: " + extLineup );
			// Keeps the parse failure attached as the cause, so the original error stays available
			// behind the setting-level message.
			problem.initCause( e );
			throw problem;
		}

		return SequenceResult.createNext();
	}

	// Gives the same mapping as the authentication callback: the missing and invalid setting
	// exceptions get configured descriptions and return true, and everything else returns false.
	@Override
	protected boolean describeError( IStatus errorStatus,
			IUnexpectedErrorContext exposedErrorInfo ) {
		Throwable t = errorStatus.getException();
		if (t instanceof UnattendedMissingSettingException) {
			exposedErrorInfo
					.setSimpleErrorDescription( getContextProvider()
							.getContext( IConfigurationContext.class )
							.get( UnattendedFailureKeys.MISSING_SETTING_ERROR_DESCRIPTION ) );
			return true;
		} else if (t instanceof UnattendedInvalidSettingException) {
			exposedErrorInfo
					.setSimpleErrorDescription( getContextProvider()
							.getContext( IConfigurationContext.class )
							.get( UnattendedFailureKeys.INVALID_SETTING_ERROR_DESCRIPTION ) );
			return true;
		} else
			return false;
	}

}
