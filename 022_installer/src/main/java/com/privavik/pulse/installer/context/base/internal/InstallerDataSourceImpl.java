/*
 * Finds the installer's files on disk at startup and hands them to the rest of the installer. init
 * resolves the settings directory, the installer directory, an optional artifact archive and an
 * optional bundled JRE archive from system properties. Relative paths are tried against the OSGi
 * configuration location and, for some of them, a macOS bundle location. init fails if the
 * settings directory, the installer directory or installer.xml is missing. After init, the getters
 * open streams over these files, and the copy methods copy the installer, its settings and a JRE
 * to a target location, setting execute bits again on Linux and macOS.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.IInstallerConstants;
import com.privavik.pulse.installer.model.MJreFromInstaller;
import com.privavik.pulse.installer.model.MJreFromInstallerUsageMode;
import com.privavik.pulse2.common.util.BlockCipherInputStream;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Paths and offsets are held as instance state that init fills in, so most methods depend on init
 * having run first.
 */
public class InstallerDataSourceImpl 
    extends TypedContext
    implements IInstallerDataSourceContext, IInstallerConstants  {
	
	/**
	 * Required. A relative value is resolved against the OSGi configuration location, with the
	 * macOS bundle location as a fallback.
	 */
	public static final String PROP_SETTINGS_DIR = "pulse.settings.directory"; //$NON-NLS-1$
	
	/**
	 * Optional. When it is absent, the installer directory is the parent of the OSGi configuration
	 * directory.
	 */
	public static final String PROP_INSTALLER_DIR = "pulse.installer.directory"; //$NON-NLS-1$
    
    /**
     * Optional base directory used as a fallback for relative settings and artifact paths. It is
     * ignored unless it names an existing directory.
     */
    public static final String PROP_OSX_BUNDLE_LOCATION = "pulse.osx.bundle.location"; //$NON-NLS-1$

    private static final String JAVA_HOME = "java.home";
    private static final String CONFIGURATION_DIR = "configuration";
	
    private File settingsDirectory, installerDirectory;
    private File installerInstanceFile;
    private File artifactBinFile = null;
    /**
     * Byte offset and length of the artifact data inside artifactBinFile. They stay -1 unless
     * pulse.artifact.bin.path is set.
     */
    private long artifactBinOffset = -1;
    private long artifactBinLength = -1;
    private File bundledJREFile = null;
    /**
     * Byte offset and length of the JRE data inside bundledJREFile. They stay -1 unless
     * pulse.bundled.bin.path is set.
     */
    private long bundledJREOffset = -1;
    private long bundledJRELength = -1;
    
    /**
     * RSA public key built on first use by getContentControlKey and cached for later calls.
     */
    private Key contentControlKey; 

    @Override
    public NamedInputStream getData(String name) {
    	// The name is resolved under the settings directory. A missing file and a file that fails
    	// to open both return null, so callers must check for null. The stream starts at offset 0
    	// and reports the whole file length.
    	File f = new File(settingsDirectory, name);
        if (f.exists()) {
            try {
                return new NamedInputStream( new BufferedInputStream(
                        new FileInputStream(f)), name, f.length(), 0);
            } catch (Exception e) {
                InstallLog.install().log(Level.WARNING, "Can not get data " + name, e); //$NON-NLS-1$
                return null;
            }
        }
        return null;
    }
    
    /**
     * The streams are layered as raw file, then block decryption with the content control cipher,
     * then gunzip. This means installer.xml is read as encrypted, compressed data. The caller owns
     * the returned stream and must close it.
     */
    public InputStream getInstallerInstance() {
        InputStream fileStream = null;
        try {
            fileStream = new BufferedInputStream(new FileInputStream( installerInstanceFile ) );
			return new GZIPInputStream(new BlockCipherInputStream(
			        fileStream,
			        setupContentControlCipher(), 2));
		} catch (IOException e) {
            InstallLog.install().log(Level.WARNING, "Can not get installer instance contents from " + installerInstanceFile, e); //$NON-NLS-1$
            // The raw stream is closed here because it was never handed back. fileStream is still
            // null only when opening the file itself failed.
            if( fileStream != null ) {
                try {
                    fileStream.close();
                } catch (IOException ignored) {
                }
            }
			return null;
		}
    }
    
    /**
     * Any setup failure, including a bad key, is rethrown as an IOException with its cause. This
     * lets getInstallerInstance handle every failure in its single IOException catch.
     */
    private Cipher setupContentControlCipher() throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA"); //$NON-NLS-1$

            cipher.init(Cipher.DECRYPT_MODE, getContentControlKey());
			return cipher;
        } catch (Exception e) {
            IOException ioe = new IOException("Could not set up content control cipher"); //$NON-NLS-1$
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * The key text is two hex numbers separated by a colon, modulus first and public exponent
     * second. For example, "a1b3:10001" gives modulus 0xa1b3 and exponent 65537. Any pieces after
     * the second are ignored.
     */
    private Key getContentControlKey() throws Exception {
    	if( contentControlKey == null ) {
    		String keyText = readContentControlKey();
            String[] pieces = keyText.split(":"); //$NON-NLS-1$
            BigInteger modulus = new BigInteger(pieces[0], 16);
            BigInteger exponent = new BigInteger(pieces[1], 16);

            contentControlKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)); //$NON-NLS-1$
    	}
    	
    	return contentControlKey;
	}

	/**
	 * Reads a gzipped resource from the settings directory through getData and returns all of it
	 * as text in the platform default charset.
	 */
	private String readContentControlKey() throws Exception {
		InputStream is = getData("images/8E15E47429509D8FD645B96F8A78392E"); //$NON-NLS-1$
		is = new GZIPInputStream(is);
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        StreamServices.copy(is, output);
        is.close();
        
		return new String(output.toByteArray());
	}

    public IStatus validate() 
    {
        return null;
    }

    /**
     * Order matters. The settings directory is checked first, then the installer directory, then
     * installer.xml, and each failure throws TypedContextInitException. The artifact and JRE
     * archive paths are optional and their existence is not checked here.
     */
    @Override
    public void init(IScopedContextProvider provider, IInstallerContextData data) throws TypedContextInitException {
        // initialize data
        super.init(provider, data);
        
        // Reset before resolving. If the required property is missing, the field stays null and
        // the settings copy methods report the directory as missing.
        settingsDirectory = null;
        
        // check for OSX bundle location
        File osxBundleLocation = null;
        // A property that names something other than a directory is treated as absent.
        if (System.getProperty(PROP_OSX_BUNDLE_LOCATION) != null) {
            osxBundleLocation = new File(System.getProperty(PROP_OSX_BUNDLE_LOCATION));
            if (!osxBundleLocation.isDirectory()) {
                osxBundleLocation = null;
            }
        }
        
		// Optional. When it is set, the archive path is resolved and its offset and length are
		// read.
		String artifactBinPath = System.getProperty("pulse.artifact.bin.path");
		if( artifactBinPath != null )
		{
			artifactBinFile = new File( artifactBinPath );
			if( !artifactBinFile.isAbsolute() )
			{
				// try to resolve relative to OSGi configuration location
				artifactBinFile = new File( getOSGiConfigurationLocation(), artifactBinFile.getPath() ).getAbsoluteFile();
	            // With a bundle location, the candidate under the bundle replaces the
	            // OSGi-relative path whenever it exists.
	            if( osxBundleLocation != null ){
	                File d = new File( osxBundleLocation, new File(artifactBinPath).getPath() ).getAbsoluteFile();
	               
	                // If neither candidate exists, the first path segment is dropped and the path
	                // is retried under the bundle. For example, x/data/artifacts.bin becomes
	                // data/artifacts.bin.
	                if (!artifactBinFile.exists() && !d.exists()){
	                	// file still did not resolve, set file to point to proper location in the new build
	                	IPath path = new Path(artifactBinPath).removeFirstSegments(1);
	                	d = new File( osxBundleLocation, path.toPortableString() ).getAbsoluteFile();
	                }

	                if (d.exists()){
	                    artifactBinFile = d;
	                }
	            }	
			}
			// The offset defaults to 0 and the length defaults to the rest of the file after the
			// offset. For example, a 1000-byte file with offset 200 gives length 800. A
			// non-numeric value makes Long.parseLong throw NumberFormatException out of init.
			artifactBinOffset = Long.parseLong( System.getProperty( "pulse.artifact.bin.offset", "0" ) );
			artifactBinLength = Long.parseLong( System.getProperty( 
					"pulse.artifact.bin.length", String.valueOf( artifactBinFile.length() - artifactBinOffset  ) ));
		}
		
		// The bundled JRE path gets only the OSGi-relative resolution, with no macOS bundle
		// fallback. Its offset and length use the same defaults as the artifact archive.
		String bundledJREPath = System.getProperty("pulse.bundled.bin.path");
		if( bundledJREPath != null )
		{			
			bundledJREFile = new File( bundledJREPath );
			if( !bundledJREFile.isAbsolute() )
			{
				// try to resolve relative to OSGi configuration location
				bundledJREFile = new File( getOSGiConfigurationLocation(), bundledJREFile.getPath() ).getAbsoluteFile();
			}
			
			bundledJREOffset = Long.parseLong( System.getProperty( "pulse.bundled.jre.offset", "0" ) );
			bundledJRELength = Long.parseLong( System.getProperty( 
					"pulse.bundled.jre.length", String.valueOf( bundledJREFile.length() - bundledJREOffset ) ) );
		}
		        
        File d;
        
        // This is the one required property. Without it, init stops before any directory checks.
        String path = System.getProperty( PROP_SETTINGS_DIR );
        if( path == null )
            throw new TypedContextInitException( "System property " + PROP_SETTINGS_DIR + " must be specified" ); //$NON-NLS-1$ //$NON-NLS-2$
        settingsDirectory = new File( path );
        if( !settingsDirectory.isAbsolute() )
        {
            // we may compute characteristics off the OSGi configuration location
            settingsDirectory = new File( getOSGiConfigurationLocation(), settingsDirectory.getPath() ).getAbsoluteFile();
            // The bundle fallback is tried only when the OSGi-relative directory does not exist.
            if( !settingsDirectory.isDirectory() && osxBundleLocation != null ){
            	d = new File( osxBundleLocation, new File(path).getPath() ).getAbsoluteFile();

                if (!d.isDirectory()){
                	// directory still did not resolve, set directory to point to proper location in the build
                	IPath p = new Path(path).removeFirstSegments(1);
                	d = new File( osxBundleLocation, p.toPortableString() ).getAbsoluteFile();
                }

                // This test uses exists, but the isDirectory check below still rejects a result
                // that is not a directory.
                if (d.exists()){
                    settingsDirectory = d;
                }
            }
        }
        
        if( !settingsDirectory.isDirectory() )
            throw new TypedContextInitException( new StringBuilder( "The specified config directory, " ) //$NON-NLS-1$
                .append( settingsDirectory.getAbsolutePath() )
                .append( ", does not exist" ).toString() ); //$NON-NLS-1$
        
        // For example, if the configuration area is /opt/inst/configuration and no property is
        // set, the installer directory becomes /opt/inst.
        path = System.getProperty( PROP_INSTALLER_DIR );
        if( path == null )
        {
            // determine from OSGI configuration
            installerDirectory = getOSGiConfigurationLocation().getParentFile().getAbsoluteFile();
        }
        else
        {
            installerDirectory = new File( path );
            if( !installerDirectory.isAbsolute() )
                // we may compute characteristics off the OSGi configuration location
                installerDirectory = new File( getOSGiConfigurationLocation(), installerDirectory.getPath() ).getAbsoluteFile();
        }
        
        if( !installerDirectory.isDirectory() )
            throw new TypedContextInitException( new StringBuilder( "The specified installer directory, " ) //$NON-NLS-1$
                .append( installerDirectory.getAbsolutePath() )
                .append( ", does not exist" ).toString() ); //$NON-NLS-1$

        // The installer definition must be in the settings directory. getInstallerInstance later
        // reads this exact file.
        installerInstanceFile = new File( settingsDirectory, "installer.xml" ); //$NON-NLS-1$
        
        if( !installerInstanceFile.isFile() )
            throw new TypedContextInitException( "The specified definition file does not exist" ); //$NON-NLS-1$
    }
    
    /**
     * Decides which entries under the installer directory copyUninstallerInstallerContents copies,
     * judging each entry by its path relative to the base.
     */
    private class InstallerCopyFilter implements FileFilter
    {
        private Path basePath;
        
        public InstallerCopyFilter( File basePath )
        {
            this.basePath = new Path( basePath.getPath() );
        }
        
        @Override
        public boolean accept( File pathname )
        {
            // At the top level, an entry whose name starts with pulse-one is skipped, and every
            // deeper entry outside configuration passes. For example, pulse-one.exe is dropped but
            // plugins/pulse-one.jar is kept.
            IPath pn = (new Path( pathname.getPath() )) .makeRelativeTo( basePath );
            String firstSegment = pn.segment( 0 );

            // Inside configuration, only the directory itself and config.ini pass. For example,
            // configuration/config.ini is kept and configuration/org.eclipse.osgi is skipped.
            if( CONFIGURATION_DIR.equals( firstSegment ) )
            {
                return pn.segmentCount() == 1 || "config.ini".equals( pn.segment(1) ); //$NON-NLS-1$
            }
            else if( pn.segmentCount() == 1 )
                    return !firstSegment.startsWith( "pulse-one" ); //$NON-NLS-1$
            else
                return true;
        }
    }
    
    /**
     * Copies the filtered installer directory to location, then sets the execute bits of the
     * copied jre to match the source jre. The status returned by copyAll is not checked; OK is
     * returned once the copy finishes.
     */
    public IStatus copyUninstallerInstallerContents( File location, IProgressMonitor monitor )
    {
        if( installerDirectory == null || !installerDirectory.exists() )
            return new Status( IStatus.ERROR, "com.privavik.pulse.installer.common", "Installer directory does not exist" );
        PlatformServices.getInstance().copyAll( installerDirectory, location, new InstallerCopyFilter( installerDirectory ), monitor );

		File jreDir = new File(installerDirectory, "jre");
		if ("macosx".equals(Platform.getOS()) || "linux".equals(Platform.getOS()) && jreDir.exists()){
        	copyExecutablePermissions(jreDir, new File(location, "jre"));
        }
        return Status.OK_STATUS;
    }

    /**
     * Looks for the JRE source in order: installerDirectory/jre, then a jre directory beside the
     * installer directory, and on macOS always Plugins/jre beside it. A directory is copied and
     * its execute bits restored. Otherwise the bundled 7z archive is extracted into the parent of
     * location, using the offset and length from init.
     */
    public IStatus copyJRE( File location, IProgressMonitor monitor ) {
		File jreDir = new File( installerDirectory, "jre" ); //$NON-NLS-1$
		if( !jreDir.isDirectory() )
		    jreDir = new File( installerDirectory.getParent(), "jre" );
		
        if ("macosx".equals(Platform.getOS())) {
            jreDir = new File( installerDirectory.getParentFile(), "Plugins/jre" ); //$NON-NLS-1$
        }
		
		// This check runs before any copying, so a target with the wrong name copies nothing.
		if( !location.getName().equals( "jre" ) )
		    return new Status( IStatus.ERROR, "com.privavik.pulse.installer.common", new StringBuilder( "JRE target directory must end with \"jre\"; was [" ).append( location.getPath() ).append( "]" ).toString() );
		
		if( jreDir.isDirectory() ) {
			// Permissions are set even when the copy status is not OK, and the copy status is what
			// gets returned.
			IStatus result = PlatformServices.getInstance().copyAll( jreDir, location, null, monitor );
			
			copyExecutablePermissions(jreDir, location);
			return result;
		} else if( bundledJREFile != null && bundledJREFile.exists() ) {
			return PlatformServices.getInstance().extract7z( bundledJREFile, bundledJREOffset, bundledJRELength, location.getParentFile(), monitor );
		} else {
		    return new Status( IStatus.ERROR, "com.privavik.pulse.installer.common", "JRE copy requested but the JRE is not bundled in the installer" );
		}
	}
    
    /**
     * Linux and macOS extract the file with extractTGZ, and on macOS the target becomes
     * Plugins/jre beside targetLocation. Any other OS extracts the whole file as 7z. A non-OK
     * result is replaced by a generic error status, so the original message is lost.
     */
    public IStatus copyJREforArch(File fileLoc, File targetLocation, IProgressMonitor monitor){
    	IStatus result = null;
    	if ("linux".equals(Platform.getOS())){
    		result = PlatformServices.getInstance().extractTGZ(fileLoc, targetLocation, 0);
    	}
    	else if ("macosx".equals(Platform.getOS())) {
            targetLocation = new File( targetLocation.getParent(), "Plugins/jre" ); //$NON-NLS-1$
            result = PlatformServices.getInstance().extractTGZ(fileLoc, targetLocation, 0);
        }
    	else 
    		result = PlatformServices.getInstance().extract7z( fileLoc, 0, fileLoc.length(), targetLocation, monitor );
    	
    	if(!result.isOK())
    		return new Status(IStatus.ERROR, "com.privavik.pulse.installer.common", "Unable to extract JRE for package architecture." );
	    return result;
    }
    
	/**
	 * Runs chmod u+x once for each executable file under jreDir, applying it to the same relative
	 * path under location. The OS-specific bin folder (bin on Linux, Contents/Home/bin otherwise)
	 * only decides whether the work runs at all; the scan covers the whole jreDir tree.
	 */
	private void copyExecutablePermissions(File jreDir, File location) {
		File jreBinFolder;
		//Check if we're on Linux and we need to set the executable permissions
		if ("linux".equals(Platform.getOS())){
			jreBinFolder = new File(jreDir, "bin");
		}
		else {
			jreBinFolder = new File(jreDir, "Contents/"
			 		+ "Home/bin");
	    }
		if (("linux".equals(Platform.getOS()) || "macosx".equals(Platform.getOS())) && jreBinFolder.isDirectory() && location.isDirectory()){
	        final Runtime runtime = Runtime.getRuntime();
	        final Set<File> executables = new HashSet<File>();
	        final Set<String> relativeFiles = new HashSet<String>();
        	IPath root = new Path( jreDir.getAbsolutePath() );
	    	// An interrupted scan is ignored, and the executables collected up to that point are
	    	// still processed.
	    	try {
	    		PlatformServices.getInstance().depthFirstVisit(jreDir, new IPlatformServices.FileVisitor() {

					public void handle( File entry, IProgressMonitor monitor )
							throws InterruptedException {
						if( entry.canExecute() )
							executables.add( entry );					
					}
	    			
	    		}, new NullProgressMonitor());
	    	} catch (InterruptedException e) { 
			}

	    	Iterator<File> it = executables.iterator();
	    	while (it.hasNext()){
	    		File f = it.next();
	    		try {
		    		IPath fullFilePath = new Path( f.getAbsolutePath() );
	                // For example, jreDir /a/jre and file /a/jre/bin/java give the relative path
	                // bin/java, so chmod runs on location/bin/java.
	                IPath relativePath = fullFilePath.makeRelativeTo(root);
	                String filePath = relativePath.toString();
		    		String[] cmd = {"/bin/chmod", "u+x", new File(location, filePath).getAbsolutePath()};
		            // Each chmod process is waited for and its pipes are closed. A failure for one
		            // file is printed and the loop moves on.
		            Process p = runtime.exec(cmd);
		            try {
		                p.getOutputStream().close();
		                p.waitFor();
		            } finally {
		                p.getInputStream().close();
		                p.getErrorStream().close();
		            }
    			} catch (Throwable e) {
    				e.printStackTrace();
    			}
	    	}
	    	// On macOS, once permissions are set, the copied Contents/MacOS/libjli.dylib is
	    	// replaced by a relative symlink to Contents/Home/lib/jli/libjli.dylib. This happens
	    	// only if the symlink provider initialises; failures are logged and not returned.
	    	if ("macosx".equals(Platform.getOS())){
	        	File file = new File(location, "Contents/MacOS/libjli.dylib");
	        	if (file.exists()){
	        		if (DeliverySymlinkProvider.initialize().isOK()){
	        			try {
	        				file.delete();
		        			File target = new File(location, "Contents/Home/lib/jli/libjli.dylib");
							new DeliverySymlinkProvider().createRelativeSymbolicLink(file, target);
						} catch (Throwable e) {
							InstallLog.io().log(Level.SEVERE, "Can't create symlink for copied jre", e);
						}
	        		}
	        		else {
	        			InstallLog.io().log(Level.SEVERE, "Can't create symlink for copied jre");
	        		}
	        	}
	        }
    	}
	}

	/**
	 * The stream opens at the start of the file. The offset and length from init are passed along
	 * with it in the NamedInputStream rather than applied here. Returns null when no bundled JRE
	 * is configured, the file is missing, or it cannot be opened.
	 */
	public NamedInputStream getBundledJRE() {
		if( bundledJREFile != null && bundledJREFile.exists() ) {
			try {
                return new NamedInputStream( new BufferedInputStream(
                        new FileInputStream(bundledJREFile)), bundledJREFile.getName(), bundledJRELength, bundledJREOffset);
            } catch (Exception e) {
                InstallLog.install().log(Level.WARNING, "Can not get bundled jre " + bundledJREFile.getName(), e); //$NON-NLS-1$
                return null;
            }
		}
		
		return null;
	}
	
	/**
	 * ALWAYS means copy. IF_NEEDED means copy only when this process runs on the installer's own
	 * JRE. NEVER, any other mode, or a null spec means no copy.
	 */
	public boolean needsToCopyJRE( MJreFromInstaller installerJreSpec )
	{
	    if( installerJreSpec == null )
	        return false;
	    else if( installerJreSpec.getUsageMode() == MJreFromInstallerUsageMode.ALWAYS )
	        return true;
	    else if( installerJreSpec.getUsageMode() == MJreFromInstallerUsageMode.IF_NEEDED )
	        return isRunningJREFromInstaller();
	    else // never
	        return false;
	}
	
    /**
     * Canonical paths are compared so that symlinks and .. segments do not cause false mismatches.
     * The installer JRE is installerDirectory/../jre on win32, installerDirectory/jre on other
     * systems, and Plugins/jre/Contents/Home beside the installer directory on macOS. If a path
     * cannot be made canonical, the error is logged and the plain path is compared.
     */
    public boolean isRunningJREFromInstaller() {

		File installerJREDir = new File(installerDirectory, "../jre");
		if(!"win32".equals(Platform.getOS())) installerJREDir = new File(installerDirectory, "jre"); 
		
        if ("macosx".equals(Platform.getOS())) {
            installerJREDir = new File( installerDirectory.getParentFile(), "Plugins/jre/Contents/Home" ); //$NON-NLS-1$
        }
		
		try {
			installerJREDir = installerJREDir.getCanonicalFile();
		} catch (IOException e) {
			InstallLog.io().log(Level.SEVERE, "Could not determine the canonical location of the installer jre: " + installerJREDir, e);
		}

		String jreProp = System.getProperty( JAVA_HOME );
        File executionJREDir = new File( jreProp );
        try {
        	executionJREDir  = executionJREDir.getCanonicalFile();
		} catch (IOException e) {
			InstallLog.io().log(Level.SEVERE, "Could not determine the canonical location of JAVA_HOME: " + executionJREDir, e);
		}
		    
       return executionJREDir.equals( installerJREDir );
	}

	/**
	 * True only when the spec does not already ask for a copy and this process runs on the
	 * installer's JRE. For example, ALWAYS gives false, and NEVER while running on the installer
	 * JRE gives true.
	 */
	public boolean needsToCopyJREForUninstaller(MJreFromInstaller usageMode) {
	    if( needsToCopyJRE( usageMode ) )
	        return false;
	    
	    return isRunningJREFromInstaller();
	}

	/**
	 * Copies the whole settings directory, unfiltered, to location.
	 */
	public IStatus copyUninstallerSettingsDirectory( File location, IProgressMonitor monitor) {
	    if( settingsDirectory == null || !settingsDirectory.exists() )
	        return new Status( IStatus.ERROR, "com.privavik.pulse.installer.common", "Settings directory does not exist" );
	    return PlatformServices.getInstance().copyAll( settingsDirectory, location, null, monitor );
	}
	
    /**
     * The file is resolved relative to the installer directory, and whether it exists is left to
     * copyAll.
     */
    public IStatus copyInstallerFile( String file, File location, IProgressMonitor monitor)
    {
        if( installerDirectory == null || !installerDirectory.exists() )
            return new Status( IStatus.ERROR, "com.privavik.pulse.installer.common", "Installer directory does not exist" );

        File source = new File( installerDirectory, file );
        return PlatformServices.getInstance().copyAll( source, location, null, monitor );
    }
    
    /**
     * The file is resolved relative to the settings directory, and whether it exists is left to
     * copyAll.
     */
    public IStatus copySettingsFile( String file, File location, IProgressMonitor monitor)
    {
        if( settingsDirectory == null || !settingsDirectory.exists() )
            return new Status( IStatus.ERROR, "com.privavik.pulse.installer.common", "Settings directory does not exist" );

        File source = new File( settingsDirectory, file );
        return PlatformServices.getInstance().copyAll( source, location, null, monitor );
    }

    /**
     * Every relative path that init resolves goes through here. A configuration area that is not a
     * file URL throws IllegalStateException.
     */
    private File getOSGiConfigurationLocation() {
        URL url = Platform.getConfigurationLocation().getURL();
        if( !"file".equals( url.getProtocol() ) ) //$NON-NLS-1$
            throw new IllegalStateException( "Only file-based configuration locations are supported" ); //$NON-NLS-1$
        
        return new File( url.getFile() );
    }

	/**
	 * Works like getBundledJRE: the artifact offset and length are passed with a stream that
	 * starts at the beginning of the file, and null is returned when the file is not configured,
	 * missing or unreadable.
	 */
	public NamedInputStream getArtifactsBin() {
    	if( artifactBinFile != null && artifactBinFile.exists()) {
    		try {
    			return new NamedInputStream(new BufferedInputStream(
    					new FileInputStream( artifactBinFile )), artifactBinFile.getName(), artifactBinLength, artifactBinOffset);
    		} catch (Exception e) {
    			InstallLog.install().log(Level.WARNING, "Can not get artifacts.bin file " + artifactBinFile.getName(), e); //$NON-NLS-1$
    			return null;
    		}
    	}

    	return null;
	}

	/**
	 * Returns -1 when the property is unset. A non-numeric value throws NumberFormatException.
	 */
	public long getJREDiskspace() {
        String nStr = System.getProperty( "pulse.bundled.jre.extracted.size" );
        
        if( nStr == null )
            return -1;
        
        return Long.parseLong( nStr );    
    }

    /**
     * Lists only the plain files directly inside the path, skipping subdirectories, sorted by name
     * through the TreeSet. Returns null when the path is not a directory.
     */
    @Override
    public String[] getSettingsChildrenAt( String path )
    {
        File folder = new File( settingsDirectory, path );
        if( !folder.isDirectory() )
            return null;
        
        Set<String> nameSet = new TreeSet<String>();
        for( File child : folder.listFiles() )
            if( child.isFile() )
                nameSet.add( child.getName() );
        
        return nameSet.toArray( new String[ nameSet.size() ] );
    }

	public File getInstallerDirectory() {
		return installerDirectory;
	}
    
	

}
