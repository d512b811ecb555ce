/*
 * Launches the executable of an installed p2 profile as a new process, with the install folder as
 * its working directory. runWithErrorHandling resolves the executable name through
 * P2LauncherServices and checks that the file exists. It then builds the argument list in a fixed
 * order: the executable path, any extra arguments from a subclass, then the launcher ini, VM and
 * pass-through arguments. The spawned process goes to handleProcess, which, like
 * addExtraCommandLineArguments, is an empty hook for subclasses. describeError turns a thrown
 * IllegalStateException or ProcessLaunchFailedException into a message read from the configuration
 * context.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IAvailableSystemJREsContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse2.client.common.P2LauncherServices;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

@ContextConsumer({ IProfileP2Context.class, IConfigurationContext.class, IAvailableSystemJREsContext.class })
@ConfigurationConsumer(LaunchProfileKeys.class)
public class LaunchProfileProcessor extends ProcessorWithFatalErrorHandling
{

    // MessageFormat pattern for one system property argument: {0} is the key and {1} is the value.
    private final static String propertyFormat = "-D{0}={1}";

    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception
    {
        // A single unit of work, all of which goes to resolving the executable filename.
        SubMonitor subMonitor = SubMonitor.convert( monitor, 1 );

        try
        {
            IProfileP2Context profileContext = getContextProvider().getContext( IProfileP2Context.class );
            IProfile p2Profile = profileContext.getProfile();

            String executableFilename = getExecutableFilename( p2Profile, subMonitor.newChild( 1 ) );
            String installFolder = p2Profile.getProperty( "org.eclipse.equinox.p2.installFolder" );

            // The returned path is canonical when that can be computed, so the existence check and
            // the command line use the resolved path.
            File executable = getExecutableFile( installFolder, executableFilename );
            // A missing executable is raised as IllegalStateException, which describeError maps to
            // MISSING_EXE_ERROR_DESCRIPTION.
            if ( !executable.exists() )
            {
                throw new IllegalStateException( "The executable " + executable.getName() + " can not be found in "
                        + installFolder );
            }

            // The first element is the program that exec runs and every later element is an
            // argument to it, so the executable path must go in first.
            List<String> commandLineArgs = new ArrayList<String>();

            addBaseCommand( commandLineArgs, executable );

            addExtraCommandLineArguments( commandLineArgs );

            // Profile launch arguments go last because they may end with -vmargs, and the Eclipse
            // launcher treats everything after -vmargs as VM arguments.
            addProfileLaunchArguments( commandLineArgs, executable, p2Profile );

            IProcessSpawn spawn = PlatformServices.getInstance().exec( new File( installFolder ), commandLineArgs );

            handleProcess( spawn );
        }
        finally
        {
            subMonitor.done();
        }
        // This is reached only when no exception was thrown; any failure propagates out of this
        // method instead.
        return SequenceResult.createNext();
    }

    protected void addProfileLaunchArguments( List<String> commandLineArgs, File executable, IProfile p2Profile )
    {
        boolean hasVMArgs = false;
        // Derives the ini path from the executable, for example "/opt/ide/eclipse.exe" gives
        // "/opt/ide/eclipse.ini" and "/opt/ide/eclipse" gives the same file.
        String iniFile = executable.getAbsolutePath();
        if ( iniFile.endsWith( ".exe" ) )
        {
            iniFile = iniFile.substring( 0, iniFile.length() - 4 );
        }
        iniFile += ".ini";
        File iniFileFile = new File( iniFile );
        // On macOS, when no ini sits beside the executable, the ini is looked for inside the app
        // bundle; for example "myide" gives "<installFolder>/myide.app/Contents/MacOS/myide.ini",
        // while "eclipse" uses "Eclipse.app".
        if ( !iniFileFile.exists() && "macosx".equals( Platform.getOS() ) )
        {
            if ( "eclipse".equals( executable.getName() ) )
            {
                iniFileFile = new File( new File(
                        p2Profile.getProperty( "org.eclipse.equinox.p2.installFolder" ) ),
                        "Eclipse.app/Contents/MacOS/eclipse.ini" );
            }
            else
            {
                iniFileFile = new File( new File(
                        p2Profile.getProperty( "org.eclipse.equinox.p2.installFolder" ) ), executable.getName()
                        + ".app/Contents/MacOS/" + executable.getName() + ".ini" );
            }
            // --launcher.ini is passed only when the bundle ini is found; readVMArgs reads
            // whichever file iniFileFile points to either way.
            if ( iniFileFile.exists() )
            {
                commandLineArgs.add( "--launcher.ini" );
                commandLineArgs.add( iniFileFile.getAbsolutePath() );
            }
        }

        // A missing ini file yields empty contents: no VM args and hasVm false.
        IniContents iniContents = readVMArgs( iniFileFile, p2Profile );
        String profileArch = getArch( p2Profile );

        // A JRE is chosen only when the profile's osgi.arch differs from the running platform's
        // and the ini does not already name a -vm.
        if ( !Platform.getOSArch().equals( profileArch ) && !iniContents.hasVm )
        {
            JREDescription.JREArchitecture arch = JREDescription.JREArchitecture.fromOSGiString( profileArch );
            IAvailableSystemJREsContext jresContext = getContextProvider().getContext(
                    IAvailableSystemJREsContext.class );
            SortedSet<JREDescription> compatibleJREs = jresContext.getAvailableSystemJREs( arch );
            if ( compatibleJREs != null )
            {
                // last() takes the greatest JRE under the sorted set's ordering.
                JREDescription vm = compatibleJREs.last();
                // The result is that -vm is added for an x86_64 JRE, and for a JRE of any
                // architecture when not on macOS.
                if ( "macosx".equals( "macosx" )
                        && JREDescription.JREArchitecture.X86_64.equals( vm.getArchitecture() ) )
                {
                    commandLineArgs.add( "-vm" );
                    commandLineArgs.add( vm.getJavaNative().getAbsolutePath() );
                }
                else if ( !"macosx".equals( Platform.getOS() ) )
                {
                    commandLineArgs.add( "-vm" );
                    commandLineArgs.add( vm.getJavaNative().getAbsolutePath() );
                }
            }
        }

        // Pass Pulse pass thru vmargs to launched IDE
        String pulseConfigId = System.getProperty( "com.privavik.pulse.client.pass.thru.service.id" );
        // The assignment inside the condition trims the value as it is tested, so a value that is
        // only whitespace adds nothing.
        if ( pulseConfigId != null && ( pulseConfigId = pulseConfigId.trim() ).length() > 0 )
        {
            commandLineArgs.add( "-vmargs" );
            hasVMArgs = true;
            // propertyFormat gives e.g. "-Dcom.privavik.pulse.client.pass.thru.service.id=abc".
            commandLineArgs.add( MessageFormat.format( propertyFormat, "com.privavik.pulse.client.pass.thru.service.id",
                    pulseConfigId ) );
        }

        // The value is a comma-separated list of property names; for "a, b" this emits the list
        // property itself, then -Da=<value> and -Db=<value>.
        String pulsePassThruProperties = System.getProperty( "com.privavik.pulse.client.pass.thru.system.properties" );
        if ( pulsePassThruProperties != null && ( pulsePassThruProperties = pulsePassThruProperties.trim() ).length() > 0 )
        {
            // -vmargs is emitted at most once, even when both pass-through blocks add properties.
            if ( !hasVMArgs )
            {
                commandLineArgs.add( "-vmargs" );
            }
            hasVMArgs = true;
            commandLineArgs.add( MessageFormat.format( propertyFormat,
                    "com.privavik.pulse.client.pass.thru.system.properties", pulsePassThruProperties ) );
            
            for ( String pass : pulsePassThruProperties.split( "\\,") )
            {
                pass = pass.trim();
                // A name is passed on only when this JVM has it set to a non-blank value; empty
                // names from ",," are skipped.
                String value = pass.length() > 0 ? System.getProperty( pass ) : null;
                if ( value != null && ( value = value.trim() ).length() > 0 )
                {
                    commandLineArgs.add( MessageFormat.format( propertyFormat, pass, value ) );
                }
            }
        }
        
        // A -vmargs on the command line takes the place of the ini's own, so the ini's VM args are
        // appended to keep them. When this code adds no -vmargs, the launcher still reads them
        // from the ini.
        if ( hasVMArgs )
        {
            commandLineArgs.addAll( iniContents.vmArgs );
        }
    }

    protected void addBaseCommand( List<String> commandLineArgs, File executable )
    {
        commandLineArgs.add( executable.getAbsolutePath() );
    }

    protected void addExtraCommandLineArguments( List<String> commandLineArgs )
    {
        // by default no extra arguments. Can be overriden for any other type of launch.
    }

    protected void handleProcess( IProcessSpawn spawn )
    {
        // by default nothing to handle.

    }

    // Canonicalising resolves ".." and symbolic links; if that throws, the plain joined path is
    // used instead.
    protected File getExecutableFile( String installFolder, String executableFilename )
    {
        try
        {
            return new File( installFolder, executableFilename ).getCanonicalFile();
        }
        catch ( Exception ex )
        {
            return new File( installFolder, executableFilename );
        }
    }

    protected String getExecutableFilename( IProfile p2Profile, SubMonitor subMonitor )
    {
        return P2LauncherServices.getDefault().getExecutableFilename( p2Profile, subMonitor );
    }
    

    // Parses the "key=value,key=value" environments property; for example
    // "osgi.os=linux,osgi.arch=x86_64" gives "x86_64", and a list without osgi.arch gives null.
    private String getArch( IProfile p2Profile )
    {
        String envString = p2Profile.getProperty( "org.eclipse.equinox.p2.environments" );
        Map<String, String> envMap = new HashMap<String, String>();
        for ( String pair : envString.split( "," ) )
        {
            int eqOffset = pair.indexOf( '=' );
            envMap.put( pair.substring( 0, eqOffset ), pair.substring( eqOffset + 1 ) );
        }

        return envMap.get( "osgi.arch" );
    }

    // Every line is trimmed. Before a "-vmargs" line, only a "-vm" line is noted; every line after
    // it, blank ones included, is collected as a VM arg. An IOException is logged and whatever has
    // been collected so far is returned.
    private IniContents readVMArgs( File iniFile, IProfile p2Profile )
    {
        IniContents contents = new IniContents();

        try
        {
            if ( iniFile.exists() )
            {
                BufferedReader reader = openWithCorrectEncoding( iniFile );

                try
                {
                    String str;
                    boolean preReadVMArgs = false;

                    while ( ( str = reader.readLine() ) != null )
                    {
                        str = str.trim();
                        if ( preReadVMArgs )
                        {
                            contents.vmArgs.add( str );
                        }
                        else
                        {
                            if ( "-vm".equals( str ) )
                            {
                                contents.hasVm = true;
                            }
                            if ( str.equals( "-vmargs" ) )
                            {
                                preReadVMArgs = true;
                            }
                        }
                    }
                }
                finally
                {
                    reader.close();
                }
            }
        }
        catch ( IOException ex )
        {
            InstallLog.io().log(
                    Level.WARNING,
                    "Could not read " + iniFile.getAbsolutePath()
                            + " or determine its proper encoding in order to put VM args on the command line", ex );
        }

        return contents;
    }

    // Peeks at up to 5 bytes under a mark and then resets, so the reader still sees the marker
    // line. "#ansi" selects ISO-8859-1, "#utf8" selects UTF-8, and anything else, including a file
    // shorter than 5 bytes, uses the platform default charset.
    private BufferedReader openWithCorrectEncoding( File iniFile ) throws FileNotFoundException, IOException,
            UnsupportedEncodingException
    {
        BufferedInputStream bufferedInputStream = new BufferedInputStream( new FileInputStream( iniFile ) );
        bufferedInputStream.mark( 100 );

        // read magic bytes and determine the encoding; default is input stream
        byte[] magicBytes = new byte[5];
        int read = bufferedInputStream.read( magicBytes );
        bufferedInputStream.reset();

        String encoding = null;
        if ( read > 0 && "#ansi".equals( new String( magicBytes, 0, read, "ISO-8859-1" ) ) )
        {
            encoding = "ISO-8859-1";
        }
        else if ( read > 0 && "#utf8".equals( new String( magicBytes, 0, read, "UTF-8" ) ) )
        {
            encoding = "UTF-8";
        }
        if ( encoding == null )
        {
            return new BufferedReader( new InputStreamReader( bufferedInputStream ) );
        }
        else
        {
            return new BufferedReader( new InputStreamReader( bufferedInputStream, encoding ) );
        }
    }

    // Holds the VM args that follow -vmargs in the ini, and whether the ini names its own -vm.
    private class IniContents
    {
        List<String> vmArgs = new ArrayList<String>();
        boolean hasVm = false;
    }

    // Always returns true and picks the message by exception type; for example, exit code 13 fills
    // the {0} of FAILED_LAUNCH_ERROR_DESCRIPTION. Any other exception gets the general
    // ERROR_DESCRIPTION.
    protected boolean describeError( IStatus failureStatus, IUnexpectedErrorContext unexpectedErrorContext )
    {
        Throwable exception = failureStatus.getException();
        if ( exception instanceof IllegalStateException )
        {
            unexpectedErrorContext.setSimpleErrorDescription( getContextProvider().getContext(
                    IConfigurationContext.class ).get( LaunchProfileKeys.MISSING_EXE_ERROR_DESCRIPTION ) );
            return true;
        }
        else if (exception instanceof ProcessLaunchFailedException )
        {
            ProcessLaunchFailedException processLaunchFailedException = (ProcessLaunchFailedException)exception;
            unexpectedErrorContext.setSimpleErrorDescription( MessageFormat.format( getContextProvider().getContext(
                    IConfigurationContext.class ).get( LaunchProfileKeys.FAILED_LAUNCH_ERROR_DESCRIPTION ), new Integer( processLaunchFailedException.getExitCode() ) ) );
            return true;
        }
        unexpectedErrorContext.setSimpleErrorDescription( getContextProvider().getContext(
                IConfigurationContext.class ).get( LaunchProfileKeys.ERROR_DESCRIPTION ) );
        return true;
    }
    
    // Carries a launched process's exit code so describeError can put it in the failure message.
    protected static class ProcessLaunchFailedException extends RuntimeException
    {
        private static final long serialVersionUID = -7619325921324007516L;

        private final int exitCode;
        
        public ProcessLaunchFailedException( int exitCode )
        {
            super();
            this.exitCode = exitCode;
        }

        public int getExitCode()
        {
            return exitCode;
        }
    }

}
