/*
 * Supplies credentials when the unattended installation hits an authentication request for a
 * location. It takes the next requested location from the requested-authentication context and
 * builds the settings key "http.auth." plus that location. It reads the "user|password" value from
 * the unattended settings and returns it to the parent sequence as an AuthInfo. If credentials
 * were already tried for that location, or no setting exists, it fails instead of answering.
 * describeError maps those two failures to configured error descriptions.
 */
package com.privavik.pulse.installer.processor.online.unattended;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext.AuthInfo;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.unattended.UnattendedFailureKeys;
import com.privavik.pulse.installer.processor.offline.unattended.UnattendedInvalidSettingException;
import com.privavik.pulse.installer.processor.offline.unattended.UnattendedMissingSettingException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Processes unattended authentication callback
 */
@ContextConsumer( { IUnattendedSettingsContext.class,
		IRequestedAuthenticationContext.class } )
@ConfigurationConsumer( UnattendedFailureKeys.class )
public class UnattendedAuthenticationCallbackProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		return 10;
	}

	@Override
	protected SequenceResult runWithErrorHandling( IProgressMonitor monitor )
			throws Exception {
		IUnattendedSettingsContext unattendedSettings = getContextProvider()
				.getContext( IUnattendedSettingsContext.class );
		IRequestedAuthenticationContext authRequested = getContextProvider()
				.getContext( IRequestedAuthenticationContext.class );

		// Without a location there is no settings key to look up, so this is a state error rather
		// than a missing-setting failure.
		String location = authRequested.getNextRequestedLocation();
		if (location == null) {
			throw new IllegalStateException(
					"Unattended authentication requested without a required location" );
		}
		String setting = "http.auth." + location;

		// A previous AuthInfo means credentials for this location were already supplied and
		// rejected. Unattended mode cannot prompt again, so it fails instead of sending the same
		// setting a second time.
		AuthInfo auth = authRequested.getPreviousAuthInfo( location );
		if (auth != null) {
			throw new UnattendedInvalidSettingException( setting,
					"Incorrect credentials supplied for " + location );
		}

		String autentication = unattendedSettings.getSetting( setting );
		// A null result only comes from a null setting. Any present value, even an empty one,
		// yields a pair.
		String credentials[] = splitUserAndPassword( autentication );

		if (credentials == null) {
			throw new UnattendedMissingSettingException( setting,
					"Authorization is required for " + location );
		} else {
			// Hands the credentials back to the parent sequence that raised the authentication
			// request, rather than moving on to the next step.
			return SequenceResult.createJump(
					ISequenceIdentifier.RETURN_TO_PARENT, new AuthInfo(
							credentials[0], credentials[1], false ) );
		}
	}

	// Splits at the first '|' and trims both halves. For example, " u | p|q " gives user "u" and
	// password "p|q", and "u" with no '|' gives user "u" with an empty password.
	private String[] splitUserAndPassword( String us ) {
		if (us == null)
			return null;
		int p = us.indexOf( '|' );
		if (p < 0)
			return new String[] { us.trim(), "" };
		String user = us.substring( 0, p ).trim();
		String password = us.substring( p + 1 ).trim();
		return new String[] { user, password };
	}

	// Returns true and sets a configured description only for the two unattended setting
	// exceptions thrown above. Any other error returns false and gets no description here.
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
