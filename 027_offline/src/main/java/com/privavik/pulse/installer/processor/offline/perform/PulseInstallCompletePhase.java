/*
 * Runs last on a successful install. It blocks cancellation through the callback, deletes the
 * crash-detection file and moves the install log into the logs directory. The logs are named
 * "oneinstall-<primary ID>-<n>.log", with 0 the newest, so existing logs are first shifted up one
 * number. Failures in crash cleanup and in moving the log are only logged, and the phase always
 * ends with OK unless it was cancelled at the start.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.context.base.ICommonDirectoriesContext;
import com.privavik.pulse.installer.context.base.IInstallerCrashContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.processor.IBlockedCallback;
import com.privavik.pulse2.client.common.p2.OnInstallOnlyPhase;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Mark the blocking of changing to background, install log mover and other
 * default actions after we have completed a successful install
 */
public class PulseInstallCompletePhase extends OnInstallOnlyPhase
{
    private IBlockedCallback             blockListener;
    private ICommonDirectoriesContext    directories;
    private IInstallerCrashContext       crashContext;
    private IProfileP2Context            profileP2Context;

    protected PulseInstallCompletePhase(IBlockedCallback blockListener,
                                        ICommonDirectoriesContext common,
                                        IInstallerCrashContext crashContext,
                                        IProfileP2Context profileP2Context )
    {
        // Fixed weight of 1, with all work reported in the post-perform part of the phase.
        super("blockCancel", 1);

        this.prePerformWork = 0;
        this.mainPerformWork = 0;
        this.postPerformWork = 100;
        this.blockListener = blockListener;
        this.directories = common;
        this.crashContext = crashContext;
        this.profileP2Context = profileP2Context;
    }

    @Override
    protected IStatus completeOnInstall( IProgressMonitor monitor, IProfile profile, Map properties )          
    {
        if ( monitor.isCanceled() )
        {
            return Status.CANCEL_STATUS;
        }
        
        // The block callback is optional; when it is null, the cancel state is left alone.
        if ( blockListener != null )
        {
            blockListener.updateBlockCancel(true);
        }
        
        try
        {
            // indicate the crash file is no longer needed as the process succeeded
            crashContext.cleanupCrashFile();
        }
        catch ( Exception ex )
        {
            InstallLog.install().log(Level.WARNING, "Unable to cleanup crash detection file after successful install", ex);
            // ignore any errors
        }
        
        try
        {
            // The base name ends in "-" so that the number can be appended, for example
            // "oneinstall-abc-0.log" for primary ID "abc".
            final File workDir = directories.getLogsDirectory();
            final String logfileBase = new StringBuilder("oneinstall-")
              .append(profileP2Context.getBlueprintForProfile().getPrimaryID())
              .append("-").toString();
            final String currentFileName = logfileBase + "0" + ".log";
            
            File targetLog = new File( workDir, currentFileName );          

            // Rotation happens only when a "-0" log already exists; otherwise the log goes
            // straight to "-0".
            if (targetLog.exists())
            {
               // find the current max number
               int maxNumber = 0;
               String[] filesFound = workDir.list( new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if ( name.startsWith(logfileBase))
                        {
                            return true;
                        }
                        return false;
                    }                   
               });
               for ( String fileFound : filesFound )
               {
                   // Takes the text between the base name and the last dot. An entry such as
                   // "...-0-1700.log" gives "0-1700", which does not parse and is skipped.
                   String numberPart = fileFound.substring( logfileBase.length(), fileFound.lastIndexOf('.'));
                   try
                   {
                       int number = Integer.parseInt(numberPart);
                       maxNumber = Math.max(number, maxNumber);
                   }
                   catch ( Exception ex )
                   {
                       // ignore, not what we care about
                   }
               }

               // Renames from the highest number down, so no file is overwritten. For example,
               // with -0, -1 and -2 present, 2 becomes 3, then 1 becomes 2, then 0 becomes 1. A
               // missing number just fails its rename, and the loop goes on.
               for ( int index = maxNumber; index >= 0; index-- )
               {
                   File file = new File( workDir,
                                         new StringBuilder(logfileBase).append(index).append(".log").toString() );
                   File fileNext = new File( workDir,
                                             new StringBuilder(logfileBase).append(index + 1).append(".log").toString() );
                   
                   file.renameTo(fileNext);
               }
               
               
               // if the old file is still there, delete it or fall back to a unique name
               if ( targetLog.exists() )
               {
                   // If "-0" cannot be removed, a timestamped "-0-<millis>" name is used so the
                   // move still has a free target.
                   if ( !targetLog.delete() ) 
                   {
                       targetLog = new File( workDir, 
                                             new StringBuilder(logfileBase).append("0-")
                                                                           .append(System.currentTimeMillis())
                                                                           .append(".log").toString());
                   }
               }
            }  

            // Moves the current install log to the chosen file.
            InstallLog.moveLogTo(targetLog);
        }
        catch ( Exception ex )
        {
            InstallLog.install().log(Level.WARNING, "Unable to move the log after successful install", ex);
        }
        
        // Clears any cancel request that came in during this phase, since the install is complete
        // by this point.
        monitor.setCanceled(false);

        // done!
        return Status.OK_STATUS;        
    }

}
