package com.privavik.pulse.installer.processor.offline.locks;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUndoRunnable;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This processor locks a file in the temp folder so that only one installer runs at a time
 */
@Branches(required = CheckAnotherInstallLockProcessor.AnotherInstallRunningBranch.class)
@ContextConsumer( { IUndoInstallContext.class, ICheckAnotherInstallLockContext.class, IConfigurationContext.class })
@ConfigurationConsumer(CheckAnotherInstallLockKeys.class)
public class CheckAnotherInstallLockProcessor extends ProcessorWithFatalErrorHandling {

	private FileLock lock;
	private FileChannel channel;

	private static final String TMP_DIR_PROP = "java.io.tmpdir"; //$NON-NLS-1$
	private static final String LOCK_FILE = "pulse.oneinstall.lock"; //$NON-NLS-1$

	private File lockFile;
	
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Five units cover the cleaner delete attempts and one unit covers each lock pass.
		monitor.beginTask( "Check lock file", 6 );
		try
		{
			ICheckAnotherInstallLockContext check = getContextProvider().getContext( ICheckAnotherInstallLockContext.class );
			// Once set, later runs of this processor proceed at once without trying the lock
			// again.
			if( check.isLocked() ) {
				return SequenceResult.createNext();
			}

			File tempDir = new File( System.getProperty( TMP_DIR_PROP ) );
			int attempts = 0;
			boolean runAgain = false;
			// Repeats only when the lock was not taken; each repeat follows a trip through the
			// another-installer-running branch.
			do 
			{
				//it could be that there is another installer still running
				//check if there is a cleaner exe to delete at this time
				runAgain = false;
				
				File cleanerExe = new File( tempDir, "pulse-tidy.exe" );
				if( cleanerExe.exists() )
				{
					// Up to five delete attempts with a five second sleep after each failure, so
					// at most about 25 seconds. An interrupted sleep just moves on to the next
					// attempt.
					for( int i = 5; i > 0; i-- )
					{
						monitor.worked( 1 );
						if( cleanerExe.exists() && !cleanerExe.delete() )
						{
							//not able to delete, there is probably another process running
							//try a few times
							try
							{
								Thread.sleep( 5000 );
							}
							catch( InterruptedException e )
							{
							}
						}
						else
						{
							//delete was successful
							break;
						}
					}
				}
				// A cleaner exe that outlives every attempt ends this install through the jump,
				// with no retry.
				if( cleanerExe.exists() )
				{
					//there is probably another exe running - end this install
					InstallLog.install().log( Level.WARNING, "Could not delete cleanup exe file; jumping to another install running" );
					return createJumpResult( "another-installer-running" );
				}
				
				//check that there is no other process using the lock file
				lockFile = new File( tempDir, LOCK_FILE );
				//if there is an old file left that this user cannot open (another user's), try to remove it;
				//one that can be opened is locked as it is, since deleting it drops another installer's lock
				if( lockFile.exists() && !lockFile.canWrite() && !lockFile.delete() )
				{
					lockFile = File.createTempFile( LOCK_FILE, "oneinstall" );
				}
				if( !lockFile.exists() )
				{
					lockFile.createNewFile();
				}
				
				// The channel stays open in a field, because the lock lives only as long as its
				// channel; the undo runnable closes it.
				channel = new RandomAccessFile( lockFile, "rw" ).getChannel();
				// A release runnable is registered on every pass, even one that gets no lock; it
				// does nothing while lock is null.
				try {
					// Use the file channel to try to lock the file.
					// This returns null if another process holds the lock.
					lock = channel.tryLock();
					// release the lock after everything is done
					(getContextProvider().getContext( IUndoInstallContext.class ))
							.addUndoRunnable( new ReleaseProfileLockRunnable() );
					// tryLock gives null when another process holds the lock. Failures such as a
					// lock already held in this JVM land in the catch below.
					if( lock == null ) {
						InstallLog.install().log( Level.WARNING, "Found another install running" );
						//try again after the branch returns
						runAgain = true;
						//another instance of pulse installer already running
						handleOtherRunning();

						//free the lock for now
						channel.close();
						lock = null;
					}
				} catch ( Exception ex ) {	
					InstallLog.install().log( Level.WARNING, "Unable to create lock file", ex );
					//try again after the branch returns
					runAgain = true;
					//another instance of pulse installer already running
					handleOtherRunning();

					//free the lock for now
					channel.close();
					lock = null;
				}

				// Set on every pass, so a later run of this processor returns at the early check.
				check.setLocked( true );
				monitor.worked( 1 );
			} while( runAgain );
			
			// Reached only after a pass that took the lock.
			InstallLog.install().log( Level.INFO, "No other install running; able to proceed" );
			return SequenceResult.createNext();
		}
		finally
		{
			monitor.done();
		}
	}

	/**
	 * handle when another install is running, the user should see a dialog that describes this problem
	 */
	private void handleOtherRunning()
	{
		// When the branch returns, the caller loops and tries the lock again.
		branch( new AnotherInstallRunningBranch() );
	}

	@Override
	protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext ) {
		errorContext.setSimpleErrorDescription( getContextProvider().getContext( IConfigurationContext.class ).get( CheckAnotherInstallLockKeys.ERROR_DESCRIPTION ) );		
		return true;
	}    

	// Releases the lock, closes the channel and deletes the lock file on undo or cleanup.
	private final class ReleaseProfileLockRunnable implements IUndoRunnable
	{
		public void cleanup( IProgressMonitor monitor ) {
			monitor.beginTask( "Release lock", 2 );
			releaseLock( monitor );
		}

		public int getWorkEstimate() {
			return 3;
		}

		public IStatus run( IProgressMonitor monitor ) {
			monitor.beginTask( "Release lock", 2 );
			releaseLock( monitor );
			return Status.OK_STATUS;
		}

		private void releaseLock( IProgressMonitor monitor ) {
			// After the first runnable clears lock, the other registered copies skip all of this.
			if( lock != null ) {
				//reset the lock indication
				(getContextProvider().getContext( ICheckAnotherInstallLockContext.class )).setLocked( false );

				try {
					lock.release();
					monitor.worked( 1 );
					if( channel != null ) {
						channel.close();
						monitor.worked( 1 );
					}
				} catch ( IOException ex ) {
					// On failure, release and close are tried once more; a second failure is only
					// logged.
					try {
						lock.release();
						if( channel != null ){
							channel.close();
						}
						monitor.worked( 1 );
					} catch ( IOException iex ) {
						InstallLog.install().log( Level.INFO, "Can not remove oneinstall.lock", ex );
					}
				}
				lock = null;
				
				if( lockFile.exists() ) {
					//double check and remove the file at the end
					monitor.worked( 1 );
					lockFile.delete();
				}
			}
		}

	}

	/**
	 * Branch that is executed when another install is already running
	 */
	@BranchID( "another-installer-running" )
	class AnotherInstallRunningBranch implements IBranch
	{

		/**
		 * Gives the branch the processor's own provider, so it sees the same contexts.
		 */
		public IScopedContextProvider getContextProvider() {
			return CheckAnotherInstallLockProcessor.this.getContextProvider();
		}
		
	}

}
