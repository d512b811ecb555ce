/*
 * Sets up the uninstaller to run on its own copy of the installer's JRE, as one step that runs
 * only on install. completeOnInstall asks the data source whether a copy is needed. If so, it
 * registers the Uninstaller/jre folder with the undo context, copies the JRE into it and stores it
 * in the shared JREConfiguration. Only then does setVM rewrite one-uninstall.ini to name the Java
 * executable, which resolveJREExecutable chooses in a platform-dependent way. Cancellation is
 * checked between the steps, and an ERROR status from the backup or the copy stops the step.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse2.client.common.p2.OnInstallOnlyPhase;
import com.privavik.pulse2.common.util.SafeFileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Configure Eclipse in the uninstaller to run with the uninstaller JRE.
 */
public class PulseConfigureUninstallerJRE extends OnInstallOnlyPhase 
{
    /**
     * Answers whether a JRE copy is needed, and does the copy itself.
     */
    private final IInstallerDataSourceContext installerDataSource;
    private final MInstallProfile             installProfile;
    /**
     * Receives the backup or delete entry for Uninstaller/jre before anything is written, so a
     * rollback can restore or remove it.
     */
    private final IUndoInstallContext         undoInstall;
    /**
     * Shared holder that is given the copied JRE folder once the copy succeeds.
     */
    private final JREConfiguration            jreConfiguration;
    
    public PulseConfigureUninstallerJRE( int weight, 
                                         MInstallerInstance instInstance,
                                         IInstallerDataSourceContext installerDataSource,
                                         IUndoInstallContext undoInstall,
                                         JREConfiguration jreConfiguration )
    {
        super( "pulseConfigureJRE", weight );
        
        this.installerDataSource = installerDataSource;
        this.undoInstall = undoInstall;
        this.jreConfiguration = jreConfiguration;
        
        // Only the profile is taken from the installer instance; it supplies the
        // JRE-from-installer setting that is passed to the copy check.
        installProfile = instInstance.getProfile();
        
        // All of this phase's work is reported in the post-perform part of the phase.
        this.prePerformWork = 0;
        this.mainPerformWork = 0;
        this.postPerformWork = 2000;
    }
    
    @Override
    protected IStatus completeOnInstall( IProgressMonitor monitor, IProfile profile, 
                                         Map properties ) 
    {
        // Stops before any file is touched if the user has already cancelled.
        if ( monitor.isCanceled() )
        {
            return Status.CANCEL_STATUS;
        }
        
        // 50 ticks in all: 1 for registering the undo entry and 49 for the JRE copy.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 50);
        try
        {
            // Nothing happens when no copy is needed; the phase then ends with OK.
            if ( installerDataSource.needsToCopyJREForUninstaller(installProfile.getJreFromInstaller()) )
            {
                // The uninstaller lives in an "Uninstaller" folder directly under the profile's
                // install folder.
                File destinationDir = new File( new File( profile.getProperty(IProfile.PROP_INSTALL_FOLDER) ), "Uninstaller");
                
                File jreDir = new File(destinationDir, "jre");
                // An existing JRE is backed up so a rollback can put it back; otherwise the new
                // folder is marked to be deleted on rollback.
                if ( jreDir.isDirectory() )
                {
                    // backup the existing JRE in Uninstaller for restoration
                    IStatus result = undoInstall.addDirectoryToRestore(jreDir, subMonitor.newChild(1));
                    // A failed backup aborts before the copy, so the old JRE is never overwritten
                    // without a way back.
                    if ( !result.isOK() )
                    {
                        return result;
                    }
                }
                else
                {
                    // the JRE will be new
                    undoInstall.addFileToDelete(jreDir);
                    // Uses up the tick that the backup branch would have spent, so the copy still
                    // gets its 49.
                    subMonitor.worked(1);
                }
                
                if ( monitor.isCanceled() )
                {
                    return Status.CANCEL_STATUS;
                }
                
                InstallLog.install().log(Level.INFO,  new StringBuilder("Copying JRE into ").append(destinationDir.getAbsolutePath()).append(" for the uninstaller.").toString());
                // Copies the JRE into Uninstaller/jre, using most of the progress.
                IStatus result = installerDataSource.copyJRE(jreDir, subMonitor.newChild(49) );
                // Only ERROR aborts; an OK or WARNING result goes on, and its message is logged
                // below.
                if ( result.matches(IStatus.ERROR) )
                {
                    return result;
                }
                // Set only after a successful copy, so later readers never see a folder that
                // failed to fill.
                jreConfiguration.setJre(jreDir);
                InstallLog.install().log(Level.INFO, result.getMessage());
                
                if ( monitor.isCanceled() )
                {
                    return Status.CANCEL_STATUS;
                }
                
                // point the uninstaller launcher at the copied JRE
                setVM( destinationDir );
            }
            
            if ( monitor.isCanceled() )
            {
                return Status.CANCEL_STATUS;
            }
            
            return Status.OK_STATUS;
        }
        finally
        {
            subMonitor.done();
        }
    }

    /**
     * Inserts a "-vm" argument before "-vmargs", or adds a new "-vm" at the
     * end of the file.
     * 
     */
    private void setVM( File destination )
    {
        // The launcher ini is rewritten through a ".new" sibling, so the original is replaced only
        // after the whole new file has been written.
        File iniFile = new File( destination, "one-uninstall.ini" );
        File iniFile_new = new File( destination, "one-uninstall.ini.new" );
        if ( !iniFile.exists() )
        {
            // Called only after a JRE copy, when the uninstaller's ini is expected to exist
            // already.
            throw new IllegalArgumentException();
        }
        boolean found = false;
        InputStream inputStream = null;
        PrintWriter newIni = null;
        BufferedReader oldIni = null;
        try
        {
            inputStream = new BufferedInputStream(new FileInputStream(iniFile));
            
            // The streams are closed in the finally block below if the rewrite stops early.
            
            inputStream.mark(100);
            // Peeks at the first 5 bytes, the length of both "#ansi" and "#utf8", then resets so
            // those bytes are read again as normal lines. read returns -1 on an empty file, which
            // max turns into 0, giving an empty string that matches neither marker.
            byte[] buf = new byte[5];
            int length = Math.max(inputStream.read(buf), 0);
            inputStream.reset();

            String charset = null;
            if ( "#ansi".equals(new String(buf, 0, length, "ISO-8859-1")) )
            {
                charset = "ISO-8859-1";
            }
            else if ( "#utf8".equals(new String(buf, 0, length, "UTF-8")) )
            {
                charset = "UTF-8";
            }
            // With no marker, both reader and writer use the platform's default charset; with a
            // marker, the file is written back in the charset it was read in.
            if ( charset == null )
            {
                oldIni = new BufferedReader(new InputStreamReader(inputStream));
                newIni = new PrintWriter(new OutputStreamWriter(new FileOutputStream(iniFile_new)));
            }
            else
            {
                oldIni = new BufferedReader(new InputStreamReader(inputStream, charset));
                newIni = new PrintWriter(new OutputStreamWriter(new FileOutputStream(iniFile_new), charset));
            }
            
            String line;
            while( ( line = oldIni.readLine() ) != null )
            {
                // The "-vm" pair is inserted only before the first exact "-vmargs" line, because
                // the launcher reads everything after "-vmargs" as JVM options. The found flag
                // keeps later "-vmargs" lines from getting a second pair.
                if ( !found && "-vmargs".equals(line) )
                {
                    newIni.println("-vm"); //$NON-NLS-1$
                    newIni.println(resolveJREExecutable(new File(destination, "jre")).getAbsolutePath());
                    found = true;
                }
                // Every original line is copied unchanged, including the "-vmargs" line that
                // follows the inserted pair.
                newIni.println(line);
            }
            // With no "-vmargs" line, the pair goes at the end of the file, where nothing follows
            // that would take it as a JVM option.
            if ( !found )
            {
                // didn't find anything - force it
                newIni.println("-vm"); //$NON-NLS-1$
                newIni.println(resolveJREExecutable(new File(destination, "jre")).getAbsolutePath());
            }
            // PrintWriter does not throw on write failures. checkError after close reveals them
            // and turns them into an IOException, so a partial file never replaces the original.
            newIni.close();
            oldIni.close();
            if ( newIni.checkError() )
            {
                throw new IOException("Could not write " + iniFile_new.getAbsolutePath());
            }
            
            // Deletes the old file before the rename; the new file is then given the original
            // name.
            iniFile.delete();
            SafeFileUtil.safeRename(iniFile_new, iniFile);
        }
        catch ( IOException ex )
        {
            // log the fact we could not update
            InstallLog.install().log(Level.SEVERE, new StringBuilder("Could not update uninstaller to use the JVM at ").append(iniFile).toString());
        }
        finally
        {
            // Covers early exits; close on a PrintWriter that is already closed does nothing.
            if ( newIni != null )
            {
                newIni.close();
            }
            if ( inputStream != null )
            {
                try
                {
                    inputStream.close();
                }
                catch ( IOException ex )
                {
                    // nothing more can be done here
                }
            }
        }
    }


    private static final String JAVA="java";
    private static final String JAVAW_EXE="javaw.exe";
    private static final String WIN32_CLIENT_JVM_DLL = "client/jvm.dll"; //$NON-NLS-1$
    private static final String JAVA_BIN_DIR = "bin";

    /**
     * Picks the file to pass after "-vm". A path to a file is used as it is. On Windows the code
     * looks under both bin and jre/bin. Elsewhere it always returns bin/java without checking that
     * it exists.
     */
    private File resolveJREExecutable( File jreLocation ) 
    {
        File executable = null;
        if ( jreLocation.exists() && jreLocation.isFile() )
        {
            // caller pointed at an executable
            executable = jreLocation;
        }
        else
        {
            File binDir = new File( jreLocation, JAVA_BIN_DIR  );
            File jreBinDir = new File( jreLocation, "jre" + "/" + JAVA_BIN_DIR  );
            
            // On Windows the order is: javaw.exe if it exists and either client/jvm.dll path holds
            // a non-Latin character; otherwise bin/client/jvm.dll, then jre/bin/client/jvm.dll,
            // and finally bin/javaw.exe even if it is missing.
            if (Platform.OS_WIN32.equals(Platform.getOS()))
            {
                File jreJvmDll = new File(binDir, WIN32_CLIENT_JVM_DLL);
                File jrePrefixJvmDll = new File(jreBinDir, WIN32_CLIENT_JVM_DLL);

                // jre/bin/javaw.exe is preferred, and bin/javaw.exe is the fallback.
                File javawExe = new File(jreBinDir, JAVAW_EXE);
                if (!javawExe.exists()) {
                    javawExe = new File(binDir, JAVAW_EXE);
                }
                if (javawExe.exists() && (!isLatinChars(jreJvmDll.getAbsolutePath()) || !isLatinChars(jrePrefixJvmDll.getAbsolutePath()))) {
                    executable = javawExe;
                } else if (jreJvmDll.exists()) {
                    executable = jreJvmDll;
                } else if (jrePrefixJvmDll.exists()) {
                    executable = jrePrefixJvmDll;
                } else {
                    executable = new File(binDir, JAVAW_EXE);
                }
            } else {
                executable = new File(binDir, JAVA);
            }
        }
        return executable.getAbsoluteFile();
    }
    
    /**
     * Returns false for any control character (0x00–0x1F and 0x7F–0x9F) or any char at or above
     * 0x100. For example, 'é' (0xE9) passes, but a Cyrillic letter (0x0400 and up) fails.
     */
    private static boolean isLatinChars( String str ) {
        for (char chr : str.toCharArray()) {
            // We use Control#ISO table here, because
            // it doesn't allow 0x7F-0x9F characters
            if ( (Character.isISOControl(chr)) || (chr >= 0x100) ) {
                return false;
            }
        }
        
        return true;
    }    
}
