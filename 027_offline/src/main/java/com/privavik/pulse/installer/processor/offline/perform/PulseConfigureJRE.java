/*
 * A p2 install-only phase that places a JRE copied from the installer into the profile. When the
 * installer data source says a copy is needed, it registers undo steps for "<installFolder>/jre"
 * and copies the JRE there. It then records the directory in the jreConfiguration and in the
 * instructions map, and runs SetVMAction with the profile's manipulator. All of the phase's weight
 * is post-perform work, and cancellation is checked between steps, returning CANCEL_STATUS.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.OnInstallOnlyPhase;
import com.privavik.pulse2.client.common.p2.SetVMAction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

public class PulseConfigureJRE extends OnInstallOnlyPhase
{

    /**
     * Instructions key holding the absolute path of the copied JRE directory.
     */
    public static final String PARM_JVM_HOME = "jvmHome";

    private final IInstallerDataSourceContext installerDataSource;
    private final MInstallProfile installProfile;
	private final IUndoInstallContext undoInstall;
	private final JREConfiguration jreConfiguration;

    public PulseConfigureJRE( int weight, MInstallerInstance installerInstance, IInstallerDataSourceContext installerDataSource, IUndoInstallContext undoInstall, JREConfiguration jreConfiguration )
    {
        super( "pulseConfigureJRE", weight );
        
        this.installerDataSource = installerDataSource;
        this.undoInstall = undoInstall;
		this.jreConfiguration = jreConfiguration;
        this.installProfile = installerInstance.getProfile();
        // Pre- and main-perform work are zero, so all of this phase's weight is reported as
        // post-perform work.
        prePerformWork = 0;
        mainPerformWork = 0;
        postPerformWork = 2000;
    }
    
    protected IStatus completeOnInstall( IProgressMonitor monitor, IProfile p2Profile, Map instructions )
    {

        if ( monitor.isCanceled() )
        {
        	return Status.CANCEL_STATUS;
        }
        // The 50 units split as 1 for registering the undo step and 49 for the copy.
        SubMonitor subMonitor = SubMonitor.convert( monitor, 50 );
        try
        {

            if ( installerDataSource.needsToCopyJRE( installProfile.getJreFromInstaller() ) )
            {
                File installFolder = getInstallDir( p2Profile );
                File jreDir = new File( installFolder, "jre" ); // Default location for jre for instruction
                
                // An existing jre directory is saved so undo can restore it, and a failure there
                // stops the phase before any copying. A directory that does not exist yet is
                // marked for deletion on undo instead.
                if ( jreDir.isDirectory() )
                {
                	IStatus status = undoInstall.addDirectoryToRestore(jreDir, subMonitor.newChild( 1 ) );
                	if ( !status.isOK() )
                	{
                		return status;
                	}
                }
                else
                {
                	// JRE installation directory did not previously exist.
                	undoInstall.addFileToDelete(jreDir);
                	subMonitor.worked( 1 );
                }
                
                if ( monitor.isCanceled() )
                {
                	return Status.CANCEL_STATUS;
                }
                
                InstallLog.install().log( Level.INFO, "Copying JRE into " + installFolder.getAbsolutePath() ); //$NON-NLS-1$

                IStatus status = installerDataSource.copyJRE( jreDir, subMonitor.newChild( 49 ) );

                // Only an ERROR status aborts the phase; OK, INFO or WARNING results continue, and
                // their message is logged.
                if ( status.matches( IStatus.ERROR ) )
                {
                	return status;
                }
                else
                {

                    // The instructions map may be null, so a new map is created to carry jvmHome
                    // to SetVMAction.
                    if ( instructions == null )
                    {
                        instructions = new HashMap();
                    }
                    instructions.put( PARM_JVM_HOME, jreDir.getAbsolutePath() );
                    
                    jreConfiguration.setJre( jreDir );
                    
                    InstallLog.install().log( Level.INFO, status.getMessage() );
                }
                
                if ( monitor.isCanceled() )
                {
                	return Status.CANCEL_STATUS;
                }
                // SetVMAction receives the jvmHome entry and the profile's touchpoint manipulator
                // in the same map.
                instructions.put("manipulator", P2Accessor.EclipseTouchpoint_getManipulator( P2Provider.getAgent(), p2Profile ) );
                new SetVMAction().execute(instructions);
            }

            if ( monitor.isCanceled() )
            {
            	return Status.CANCEL_STATUS;
            }
            
            return Status.OK_STATUS;
        }
        finally
        {
        	// Runs in finally so the monitor is completed on every return, including cancellation
        	// and error returns.
        	subMonitor.done();
        }
    }

    private File getInstallDir( IProfile profile )
    {
        return new File( profile.getProperty( "org.eclipse.equinox.p2.installFolder" ) );
    }

}
