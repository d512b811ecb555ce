/*
 * Checks before installing that no other process holds the lock on the blueprint profile's install
 * folder, branching to a profile-locked branch and checking again until the lock verifies. The
 * processor only tests the lock: it releases it right after verification, whether or not
 * verification succeeds. Errors take their description from the configured CheckProfileLockKeys
 * text.
 */
package com.privavik.pulse.installer.processor.offline.locks;

import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IActionableBlueprintContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * This processor checks that no other process holds the lock of the profile
 */
@ContextConsumer( { IActionableBlueprintContext.class, IConfigurationContext.class } )
@ConfigurationConsumer ( CheckProfileLockKeys.class )
@Branches ( required= { CheckProfileLockProcessor.ProfileLockedBranch.class } )
public class CheckProfileLockProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception {
		ClientBlueprint blueprint = getContextProvider().getContext( IActionableBlueprintContext.class ).getActionableBlueprint();
		// With no blueprint, or with a profile that has no install folder, nothing is checked and
		// the step proceeds.
		if( blueprint != null ) {
			boolean retry = true;
			while( retry ) {
				retry = false;
				// The profile is read again on each pass, so a change made during the branch is
				// seen on the next check.
				IProfile profile = blueprint.getProfile();
				if( profile != null && 
						profile.getProperty( IProfile.PROP_INSTALL_FOLDER ) != null ) {

					// Each pass asks for a fresh lock on the install folder; a null result is
					// handled like a failed verification.
					ProfileLock profileLock = ProfileLock.getProfileLock( 
							new File( profile.getProperty( IProfile.PROP_INSTALL_FOLDER ) ), 3 );
					if( profileLock != null ) {
						OnlyLockResult verifyStatus;
						try {
							verifyStatus = profileLock.verifyOnlyLock();
							if( verifyStatus.isOK() ) {
								return SequenceResult.createNext();
							}
						} finally {
							// Runs on every path, including the early return and any exception
							// from verification, which then propagates out of the method.
							profileLock.release();
						}
					}
					
					// Reached when no lock was obtained or it did not verify; the loop repeats
					// after the branch returns.
					retry = true;
					handleBlueprintLock();
				}
			}
		}

		return SequenceResult.createNext();
	}

	/**
	 * handle when another install is running for the same blueprint
	 */
	private void handleBlueprintLock()
	{
		branch( new ProfileLockedBranch() );
	}

	@Override
	protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
		errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( CheckProfileLockKeys.ERROR_DESCRIPTION ) );		
		return true;
	}

	/**
	 * Branch that is executed when the profile is locked by another install
	 */
	@BranchID( "profile-locked" )
	class ProfileLockedBranch implements IBranch
	{

		/**
		 * Shares the processor's context provider, so the branch sees the same contexts.
		 */
		public IScopedContextProvider getContextProvider() {
			return CheckProfileLockProcessor.this.getContextProvider();
		}
		
	}

}
