/*
 * Turns a gzipped tar archive holding a Mac application into a signed, compressed disk image
 * placed next to the archive. perform first checks that hdiutil and codesign exist. It then
 * extracts into a folder named after the archive, finds the single -macosx subdirectory and the
 * single .app inside it, signs the .app with codesign, and builds the image with hdiutil, retrying
 * with a larger size after a failure. Each tool runs through ProcessMonitor, and a monitor error
 * or a non-zero exit becomes a SignerException that carries the tool's captured output. The
 * extraction folder is removed in a finally block whether or not a step fails.
 */
package com.privavik.pulse.delivery.signer.osx;

import com.privavik.pulse.delivery.signer.common.ProcessMonitor;
import com.privavik.pulse.delivery.signer.common.SignerException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("restriction")
public class TGZtoDMGSigner {
	
	/**
	 * Convenience overload that supplies a fresh empty set.
	 */
	public File perform(File tgzFile, Map<String, String> props, PrintWriter writer) throws Exception {
		return perform(tgzFile, props, new HashSet<File>(), writer);
	}

	
	public File perform(File tgzFile, Map<String, String> props, Set<File> filesCopied, PrintWriter writer) throws Exception {

		updateStatus(writer,"Preparing signing...");
		// Both tools are looked up at fixed /usr/bin paths before any file is touched, so a
		// missing tool fails fast.
		boolean hdiutilNotInstalled = !new File("/usr/bin/hdiutil").exists();
		boolean codesignNotInstalled = !new File("/usr/bin/codesign").exists();
		if (hdiutilNotInstalled || codesignNotInstalled) {
			updateStatus(writer,"Xcode codesign tool not available...");
			// Names only the missing tools; for example, when only codesign is absent the message
			// starts with "/usr/bin/codesign".
			String hdiutilAndOrCodesign = hdiutilNotInstalled && codesignNotInstalled ? "/usr/bin/hdiutil and /usr/bin/codesign"
					: hdiutilNotInstalled ? "/usr/bin/hdiutil" : "/usr/bin/codesign";
			Install cause = new Install("Confirm installation of the Apple's Xcode Development Environment on this system");
			throw new SignerException(hdiutilAndOrCodesign + " not installed on " + getHostNameForSystem(), cause);
		}
		
		String tgzName = tgzFile.getName();
		// Drops everything from the last dot, so "bundle.tgz" gives "bundle", an extraction folder
		// "bundle" and an image "bundle.dmg"; a name with no dot makes lastIndexOf return -1 and
		// substring throw.
		String name = tgzName.substring(0, tgzName.lastIndexOf('.'));
		File dmgFile = new File(tgzFile.getParentFile(), name+".dmg");
		
		
		// Prepare the target folder
		File targetFolder = new File(tgzFile.getParentFile(), name);
		// A leftover folder from an earlier run must be fully removable; deleteAll stops at the
		// first entry it cannot delete, and perform aborts here rather than extract over stale
		// files.
		if (targetFolder.isDirectory() && !deleteAll(targetFolder)) {
			throw new SignerException("Could not clean up after a previous install", new IOException("The extraction target directory still exists, " + targetFolder));
		}
		targetFolder.mkdirs();
		
		// The steps must run in this order because each one uses the result of the one before; the
		// finally block deletes the extraction folder even when a step throws, while the finished
		// image stays.
		try {
			// 1. un tar
			extractTgz(tgzFile, targetFolder);
			updateStatus(writer,"Signing...");

			// 2. find expanded folder
			File singularSubDirectory = getSingularSubDirectory(targetFolder);
			// 3. find .app inside this folder
			File appFile = getAppDirectory(singularSubDirectory);
			// 4. sign .app folder
			signApplication(appFile, props);
			updateStatus(writer,"Creating DMG...");
			// 5. build .dmg 
			createReadOnlyDMG(appFile, props, dmgFile, tgzFile.length());

		} finally {
			// cleanup
			forceDelete(targetFolder);
		}
			
		// This is reached only when hdiutil exited with 0, because every failure throws first.
		return dmgFile;
	}
	

	/**
	 * Updates the status with the supplied writer.
	 */
	private void updateStatus(PrintWriter writer, String message)
	{
		// Nothing is flushed here, so the caller's PrintWriter decides when status lines appear.
		writer.write(message+"\n");
	}
	

	/**
	 * Builds a UDZO-compressed HFS+ image, overwriting any existing file (-ov), with up to three
	 * hdiutil runs; the -stretch size grows after each failed run.
	 */
	private void createReadOnlyDMG(File targetFolder, Map<String, String> props, File dmgFile, long tgzSize) throws SignerException, IOException, InterruptedException {
        double stretchMultiplier = getStretchMultiplier();
		int attemptIndex = 0;
		int tries = 0;
		String hdiutilOutputWhenFailed = null;
		int exitCode;
		do
		{
    		attemptIndex++;
    		List<String> cmd = new ArrayList<String>();
    		cmd.add("/usr/bin/hdiutil");
    		cmd.add("create");
    		cmd.add("-format");
    		cmd.add("UDZO");
    		cmd.add("-fs");
    		cmd.add("HFS+");
    		cmd.add("-stretch");
            // With the default 1.1 and a 100,000,000-byte archive, the three attempts use
            // 110000000b, 121000000b and 133100000b, because the multiplier is multiplied by 1.1
            // after each failure.
            long proposedSize = (long) (tgzSize * stretchMultiplier);
            cmd.add(String.valueOf(proposedSize) + "b");
    		cmd.add("-volname");
    		// signing.mac.volume.name must be set, because ProcessBuilder.start throws
    		// NullPointerException for a null command element.
    		cmd.add(props.get("signing.mac.volume.name"));
    		cmd.add("-ov");
    		cmd.add("-srcfolder");
    		// The source is the parent of the .app, which is the -macosx folder, so the image
    		// holds that folder's whole contents, and hdiutil also runs inside it.
    		cmd.add(targetFolder.getParentFile().getAbsolutePath());
    		cmd.add(dmgFile.getAbsolutePath());
    		
    		ProcessMonitor monitor = ProcessMonitor.launchAndMonitor(cmd, targetFolder.getParentFile());
    		monitor.waitForProcessTermination();
    		Throwable throwable = monitor.getThrowable();
    		// A monitor error means hdiutil's output could not be read, and that failure is thrown
    		// at once without a retry.
    		if (throwable != null) {
    			throw new SignerException("hdiutil: failed to launch for " + targetFolder.getName(), throwable);
    		}
    		
    		exitCode = monitor.getExitCode();
    		if (exitCode != 0) {
    		    //This is how much bigger the stretch value will go on the next iteration. So this is a multiplicative factor
    		    stretchMultiplier *= getStretchMultiplier();
    		    // Only the third failure's output is kept, so the error report shows the last run.
    		    if (attemptIndex >= 3) { //save logs only when last attempt failed
    		        hdiutilOutputWhenFailed = monitor.getOutput();
    		    }
    		    
    		}
            tries++;
        } while (tries < 3 && exitCode != 0);
		// The loop ends on a zero exit or after three tries, so a non-zero code here means all
		// three attempts failed.
		if (exitCode != 0)
		{
			StringWriter errorWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(errorWriter);
			writer.println("Invalid return code received extracting archive [" + exitCode + "]:");
			writer.print(hdiutilOutputWhenFailed);
			writer.flush();
			IllegalArgumentException iae = new IllegalArgumentException(errorWriter.toString()); 
			iae.fillInStackTrace();
			throw new SignerException("Can not sign application " + targetFolder.getName(),	iae);
		}
		// Logs to standard output only when a retry was needed; the multiplier printed is the one
		// used by the successful attempt.
		if (attemptIndex!=1) {
		    System.out.println("hdiutil: Success on attempt "+attemptIndex+" with stretch multiplier of "+stretchMultiplier);
		}
	}

    /**
     * Reads the stretch.multiplier system property on every call and falls back to 1.1 when it is
     * absent or unparsable; because callers compound this value after each failure, a value of 1.0
     * or below never enlarges the image.
     */
    protected double getStretchMultiplier() {
        double stretchMultiplier = 1.1;
		String multSpec = System.getProperty("stretch.multiplier");
		if (multSpec!=null) {
		    try {
		        stretchMultiplier = Double.parseDouble(multSpec);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
        return stretchMultiplier;
    }


	/**
	 * A launch failure or a non-zero exit becomes a SignerException, and the cause of a non-zero
	 * exit carries codesign's merged output.
	 */
	private void signApplication(File appFile, Map<String, String> props) throws SignerException, IOException, InterruptedException {
		// A timestamp server is passed to codesign when configured, and "--deep"
		// is appended on Mac OS X 10.9 or later.
		List<String> cmd = new ArrayList<String>();
		cmd.add("/usr/bin/codesign");

		if (props.get( "signing.windows.timestamp.url" ) != null) {
			cmd.add("--timestamp=" + props.get( "signing.windows.timestamp.url" ));
		}			
		// The id is the quoted part of the Common Name field from the certificate.
		// The certificate must be installed in the current user's login keychain,
		// otherwise codesign reports that the item could not be found in the keychain.
		cmd.add("-s");
		// signing.mac.certificate.id must be set, because a null command element makes
		// ProcessBuilder.start throw NullPointerException.
		cmd.add(props.get( "signing.mac.certificate.id" ));
		cmd.add(appFile.getAbsolutePath());
		
		// "codesign" may require the argument "--deep" on Mac OS X 10.9 or later. If an error occurs 
		// during detection, we try the signer command without the additional argument. 
		try
		{
			if(isMavericksOrLater())
				cmd.add("--deep");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ProcessMonitor monitor = ProcessMonitor.launchAndMonitor(cmd, appFile.getParentFile());
		monitor.waitForProcessTermination();
		Throwable throwable = monitor.getThrowable();
		if (throwable != null) {
			throw new SignerException("Can not sign application " + appFile.getName(), throwable);
		}
		if (monitor.getExitCode() != 0) {
			StringWriter errorWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(errorWriter);
            writer.println("Invalid return code signing application [exit code " + monitor.getExitCode() + "]:");
			writer.print(monitor.getOutput());
			writer.flush();
			IllegalArgumentException iae = new IllegalArgumentException(errorWriter.toString()); 
			iae.fillInStackTrace();
			throw new SignerException("Can not sign application " + appFile.getName(), iae);
		}
	}
	
	
	/*
	  * Detects whether the running Mac OS version is 10.9 or later, for which
	  * "codesign" may require the argument "--deep".
	  * 
	  * @return - true if the version is 10.9 or later  
	  */
	 private boolean isMavericksOrLater() throws Exception
	 {
		 // check operating system version, if 10.9 or later then return "true" value 
		  String vs = null;
		  // Splits os.version on dots and parses the first two parts, so "10.9.5" gives true and
		  // "10.8.5" gives false; a missing or malformed value becomes IllegalStateException,
		  // which signApplication catches before signing without --deep.
		  try
		  {
			  // The operation system version 
			    vs = System.getProperty("os.version");
		     
		     String[] valueArray = vs.split("\\.");
		     
		     return valueArray.length >= 2 && (Integer.parseInt(valueArray[0])  > 10) || Integer.parseInt(valueArray[1]) >= 9;
		  }
		  catch(Exception e)
		  {
			  throw new IllegalStateException("Version string is unrecognizable: " + vs, e);
		  }
	 }

	
	/**
	 * tar runs with the target folder as its working directory, so the archive's entries land
	 * under that folder.
	 */
	private void extractTgz(File src, File targetFolder) throws InterruptedException, IOException, SignerException {
		List<String> cmd = new ArrayList<String>();
		cmd.add("/usr/bin/tar");
		cmd.add("-xzf");
		cmd.add(src.getAbsolutePath());
		ProcessMonitor monitor = ProcessMonitor.launchAndMonitor(cmd, targetFolder);
		monitor.waitForProcessTermination();
		Throwable throwable = monitor.getThrowable();
		if (throwable != null) {
			throw new SignerException("Could not extract archive " + src + " into " + targetFolder, throwable);
		}
		if (monitor.getExitCode() != 0) {
			StringWriter errorWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(errorWriter);
			writer.println("Invalid return code received extracting archive [" + monitor.getExitCode() + "]:");
			writer.print(monitor.getOutput());
			writer.flush();
			IllegalArgumentException iae = new IllegalArgumentException(errorWriter.toString());
			iae.fillInStackTrace();
			throw new SignerException("Could not extract archive " + src + " into " + targetFolder, iae);
		}
	}
	
	
	/**
	 * Matches entries whose names end in .app, files and folders alike, and requires exactly one;
	 * none, or an unreadable directory, and several matches raise different IOExceptions, and the
	 * second one lists all the names sorted.
	 */
	private File getAppDirectory( File applicationDirectory ) throws PrivilegedActionException, IOException {
		File apps[] = applicationDirectory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".app");
			}});
		
		if (apps==null || apps.length==0) {
			throw new IOException("The directory "+applicationDirectory+" does not contain a .app folder.");
		}
		if (apps.length>1) {
			Set<String> appNames = new TreeSet<String>();
			if (apps!=null) {
				for (File app : apps) {
					appNames.add(app.getName());
				}
			}
			throw new IOException("The directory "+applicationDirectory+" contains more than one .app folder: "+appNames);
		}
		return apps[0];
	}
	
	
	/**
	 * Only entries ending in -macosx count, and exactly one is required; otherwise the message
	 * lists the matching names in sorted order, which is an empty list when none match.
	 */
	private File getSingularSubDirectory( File applicationDirectory ) throws IOException, PrivilegedActionException {
		
		File subs[] = applicationDirectory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith("-macosx");
			}});
		
		if (subs==null || subs.length!=1) {
			Set<String> dirNames = new TreeSet<String>();
			if (subs!=null) {
				for (File sub : subs) {
					dirNames.add(sub.getName());
				}
			}
			
			throw new IOException("The directory "+applicationDirectory+" must have exactly one sub-directory; contains: "+dirNames);
		}
		
		return subs[0];
	}
	
	/**
	 * Deletes a single file, or a whole tree through deleteDirectory; failures are printed rather
	 * than thrown, so cleanup in perform's finally block reports problems without raising new
	 * exceptions.
	 */
	public void forceDelete( File directory )
	{
		if ( directory.isDirectory() )
		{
			deleteDirectory( directory );
		} else {
			// Existence is checked before the delete so that a failed delete can tell a missing
			// file apart from one that could not be removed.
			boolean filePresent = directory.exists();
			if ( !directory.delete() )
			{
				if ( !filePresent )
				{
					System.out.println("File does not exist: " + directory );
					return;
				} 
				
				String message = "Unable to delete file: " + directory;
				System.out.println( message );
			}
		}
	}

	private void deleteDirectory(File directory) {

		if (!directory.exists()) {
			return;
		}

		try {
			// A symbolic link to a directory is removed as a link only, and its target is not
			// emptied; if the link check throws, the directory is left in place.
			if (!isSymlink(directory)) {
				cleanDirectory(directory);
			}
		} catch (Exception e) {
			return;
		}

		if (!directory.delete()) {
			String message = "Unable to delete directory " + directory + ".";
			System.out.println(message);
		}
	}

	/**
	 * Empties the directory by calling forceDelete on each entry, which recurses into
	 * subdirectories through deleteDirectory.
	 */
	private void cleanDirectory( File directory )
	{
		if (!directory.exists()) {
			String message = directory + " does not exist";
			System.out.println(message);
			return;
		}

		if (!directory.isDirectory()) {
			String message = directory + " is not a directory";
			System.out.println(message);
			return;
		}

		File[] files = directory.listFiles();
		if (files == null) { // null if security restricted
			return;
		}

		for ( File file : files ) {
			forceDelete( file );
		}
	}
	
	/**
	 * Depth-first delete used before extraction; unlike forceDelete it reports the outcome,
	 * returning false at the first entry it cannot remove and leaving the later entries in place.
	 */
	private boolean deleteAll( File directory ){
        File files[] = directory.listFiles();
        if( files != null && files.length > 0 )
        {
            for( int i = 0; i < files.length; i++ )
            {
            	File f = files[i];
                boolean wasDeleted = f.isDirectory() ? deleteAll( f ) : f.delete();
                if( !wasDeleted )
                {
                	System.out.println("Could not delete "+f);
                    return false;
                }
            }
        }
        return directory.delete();
    }	
	
	/**
	 * Resolves only the parent to its canonical path, then compares the file's canonical and
	 * absolute forms within it, so the two differ only when the last name itself resolves
	 * elsewhere; for example, /tmp/x/link pointing to /data canonicalizes to /data, which gives
	 * true.
	 */
	private boolean isSymlink( final File file ) throws IOException {
		
        if (file == null) {
            return false;
        }
        
        File fileInCanonicalDir = null;
		// A file with no parent has no directory to resolve, so it is compared as it is.
		if (file.getParent()==null) {
            fileInCanonicalDir = file;
        } else {
        	final File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }
        
        if (fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile())) {
            return false;
        } else {
            return true;
        }
    }
	
	/**
	 * Obtains the hostname for the system.  If the hostname can not 
	 * be determined failsafe logic is activated to return "unknown-host"
	 * to the caller.
	 *    
	 * @return the hostname
	 */
	private static final String getHostNameForSystem()
	{
		String hostname = "unknown-host";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (Exception e)
		{
			// Ignore any exceptions and just use unknown-host
		}
		return hostname;
	}

	
	/**
	 * Holds the installation advice used as the cause of the missing-tool SignerException.
	 */
	private static class Install extends Exception
	{
		private static final long serialVersionUID = -233673556838721116L;

		public Install(String message)
		{
			super(message);
		}
	}
}
