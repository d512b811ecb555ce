package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.common.autostart.OSXAutoStart;
import com.privavik.pulse.client.common.fileutil.IDiskspace;
import com.privavik.pulse.client.common.fileutil.LibraryLoader;
import com.privavik.pulse.client.common.shortcut.autostart.IAutoStartPlatformServices;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.Bundle;

public class PlatformServices extends AbstractPlatformServices implements
		IPlatformServices, IAutoStartPlatformServices {
	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	protected static final PlatformServices instance = new PlatformServices();
	
	public static final IPlatformServices getInstance() {
		// Windows has platform services of its own; this class serves the other systems
		if (Platform.OS_WIN32.equals(Platform.getOS()))
			return com.privavik.pulse.client.delivery.platform.PlatformServices.getInstance();
		return instance;
	}
	
	private PlatformServices() {
	}

    protected static File cached7zExecutable;

	@Override
	public IStatus extract7z (File archive, long start, long length, File destination, IProgressMonitor monitor) {
	    File tempFile = null;
	    boolean extractedTempFile = false;
        try {
            // With start 0 the whole archive is extracted and length is ignored; otherwise only
            // the bytes from start onward, length of them, are copied to a temp file first.
            if (start != 0) {
                // create a temp file that contains just the data from the archive that we are interested in
                try {
                    tempFile = File.createTempFile("pulse-extract-", ".7z");
                } catch (IOException e) {
                    return new Status (IStatus.ERROR, "com.privavik.pulse2.common", "Unable to create partial file for [" + archive + ":" + start + ":" + length + "]", e);
                }
                // Progress is split one tenth for the copy and nine tenths for the extraction.
                SubMonitor primaryMonitor = SubMonitor.convert(monitor, 10);
                IStatus status = copyPartialFile(archive, start, length, tempFile, primaryMonitor.newChild(1));
                if (!status.isOK()) {
                    tempFile.delete();
                    return status;
                }
                // Reassigning archive lets the finally block delete the temp copy; the flag is set
                // only after the copy succeeded, since a failed copy deletes it above.
                archive = tempFile;
                extractedTempFile = true;
                monitor = primaryMonitor.newChild(9);
            }
    	    // extract the entire file
    	    IStatus status = extract7zFromFile(archive, destination, monitor);
    	    
    	    if (!status.isOK())
    	        return status;
    	    return Status.OK_STATUS;
	    } finally {
	        if (extractedTempFile)
	            archive.delete();
	    }
	}
    
    /**
     * Runs 7za twice: "l" only to count output lines for progress, then "x" to extract. One of the
     * 50 units is for preparing the executable, so a cached executable starts at 49.
     */
    private static IStatus extract7zFromFile (File archive, File destination, IProgressMonitor submonitor) {
        SubMonitor monitor = SubMonitor.convert(submonitor, "Extracting " + archive.getName(), 50);

        // first unpack the executable 7za that allows us to extract a 7z file
        // but only if needed
        if (cached7zExecutable == null || ! cached7zExecutable.exists()) {
    		try {
    			cached7zExecutable = prepare7zipExecutable();
    		} catch (Exception e1) {
    			return new Status (IStatus.ERROR, "com.privavik.pulse2.common", "Unable to prepare 7z executable for extract", e1);
    		}
    		monitor.worked(1);
        } else {
            monitor.setWorkRemaining(49);
        }
        
        // make sure the destination exists before extracting into it
        destination.mkdirs();
        
        try {
            List<String> args = new ArrayList<String>();
            args.add(cached7zExecutable.getAbsolutePath());
            args.add("l");
            args.add(archive.getAbsolutePath());
            ProcessBuilder pb = new ProcessBuilder (args);
            // Merging stderr into stdout leaves one stream to drain, and error text also ends up
            // in the failure message.
            pb.redirectErrorStream(true);
            pb.directory(destination);
            if (monitor.isCanceled()) {
            	throw new InterruptedException();
            }
            
            // get a listing of what we are going to extract from the archive
            Process process = pb.start();
            DataInputStream is = new DataInputStream(process.getInputStream());
            // The number of listing lines is used as the work total for the extraction, one unit
            // per output line of the second run.
            int count = 0;
            while (is.readLine() != null) {
            	count++;
            }
            process.destroy();
            monitor.worked(1);
            monitor.setWorkRemaining(count);
            
            // perform the extraction
            args = new ArrayList<String>();
            args.add(cached7zExecutable.getAbsolutePath());
            args.add("x");
            args.add("-o" + destination.getAbsolutePath());
            args.add(archive.getAbsolutePath());
            pb = new ProcessBuilder(args);
            pb.redirectErrorStream(true);
            pb.directory(destination);
            process = pb.start();
            is = new DataInputStream(process.getInputStream());
            StringWriter sbout = new StringWriter();
            PrintWriter out = new PrintWriter(sbout);
            // All extraction output is kept so a non-zero exit code can report it in full; it is
            // discarded on success.
            out.println("Failure occurred extracting [" + archive + "]");
            String oline = null;
	        while(true) {
	        	oline = is.readLine();
	        	if (oline == null)
	        		break;
	        	if (monitor.isCanceled()) {
	                try {
	                    process.destroy();
	                } catch (Exception e2) {}
	        		// Cancelling stops the process but leaves whatever was already extracted in
	        		// the destination.
	        		return Status.CANCEL_STATUS;
	        	}
	            monitor.worked(1);
	            out.println(oline);
            }
            monitor.done();

	        // The exit code is read only after the output stream has ended.
	        int exit = process.waitFor();
            if (exit != 0) {
                out.println("Exit code [" + exit +"]");
                out.flush();
                return new Status (IStatus.ERROR, "com.privavik.pulse2.common", sbout.toString());
            }
            return Status.OK_STATUS;
        } catch (Exception e) {
        	return new Status (IStatus.ERROR, "com.privavik.pulse2.common", "Unable to extract ["+archive+"] using 7z spawned executable", e);
        }
    }
    
    /**
     * Copies the 7za binary from the OS X bundle into a temp file and marks it executable with
     * chmod 755 before it is run.
     */
    private static File prepare7zipExecutable () throws IOException, FileNotFoundException, InterruptedException {
    	Bundle plugin = Platform.getBundle("com.privavik.pulse.client.common.shortcut.osx");
        String filename = "7za";
        File tmpFile = File.createTempFile("pulse-7za-", "");
        tmpFile.deleteOnExit();
        byte[] b = new byte[1024*16];
        int len = 0;
        InputStream is = plugin.getEntry(filename).openStream();
        FileOutputStream fos = new FileOutputStream(tmpFile);
        try {
            while (-1 < (len = is.read(b)))
                fos.write(b, 0, len);
        } finally {
            try {
                fos.close();
            } finally {
                is.close();
            }
        }
        
        Process p = Runtime.getRuntime().exec(
                new String[] { "chmod", "755",
                        tmpFile.getAbsolutePath() });
        p.waitFor();
        
        return tmpFile;
    }
    
    /**
     * df -k reports 1 KiB blocks. The header line fixes the column starting with "avail", and the
     * next line long enough to have that column is read from it; for example 2048 gives 2097152
     * bytes. Commas are stripped before parsing.
     */
    protected IDiskspace calculateDiskFreeNatively (File rootFsQuery) throws IOException {
    	ProcessBuilder pb = new ProcessBuilder();
        pb.command("/bin/df", "-k", rootFsQuery.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try {
			BufferedReader ds = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String oline = null;
			int headerIdx = -1;
	        while(true) {
	        	oline = ds.readLine();
	        	if (oline == null) {
	        		// Output ending before a value line is an error, not a zero result.
	        		throw new IllegalStateException("Failed to encounter the expected output (a line defining available) while parsing the output of the df command");
	        	} else {
	        		String[] bits = oline.split("[\\s]+", -1);
	        		
	        		if (headerIdx < 0) {
	        			for (int a=0;a<bits.length;a++) {
	        				String bit = bits[a].trim().toLowerCase();
	        				if (bit.startsWith("avail")) {
	        					headerIdx = a;
	        					break;
	        				}
	        			}	        			
	        		} else {
		        		if (bits.length <= headerIdx)
		        			continue;

		        		// convert this number from 1kb units into bytes
		        		String value = bits[headerIdx].replaceAll(",", "");
		        		double val = Double.parseDouble(value);
		        		long bytes = (long)(val * 1024);
		        		return new BaseDiskspace(rootFsQuery, bytes, -1, bytes);
	        		}
	            }
	        }
		} finally {
			// The df process is destroyed on every exit path, including a parse failure.
			process.destroy();
		}
    }

    public void loadLibraries() {
    	// nothing to do on OS X
	}


    private String machineFingerprint = null;
    

	@Override
	public String getMachineFingerprint() {
		if (machineFingerprint != null)
			return machineFingerprint;
		
		String fingerprint;
		try {
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            // Any failure of ioreg or of the signature calculation falls back; whichever result is
            // produced is cached for later calls.
            execAndReadInto(sb, new String[] {
                    "/usr/sbin/ioreg", "-rd1", // print full device tree
                    "-c", "IOPlatformExpertDevice" // set root of device tree
                            // to be the platform device
            });
            fingerprint = calculateMachineSignature(sb.toByteArray());
        } catch (Exception ioe) {
            Logger.getLogger(getClass().getName()).log(
                            Level.INFO,
                            "Could not determine fingerprint; proceeding with fallback calculation");
            fingerprint = calculateFallbackFingerprint();
        }
		
		machineFingerprint = fingerprint;
		return fingerprint;
	}
		
	public String calculateExcludeFilter () {
		String osxVersion = runAndGetOutput("/usr/bin/sw_vers", "-productVersion");
        
        String arch64Result = runAndGetOutput("/usr/sbin/sysctl", "hw.optional.x86_64");
        String cpu = runAndGetOutput("/usr/bin/arch");
        
        // Empty sysctl output, including a failed run, is replaced by a value inferred from arch:
        // ppc counts as not 64-bit capable, anything else as capable.
        if (arch64Result.length() == 0) {
			if (cpu.startsWith("ppc")) {
				arch64Result = "hw.optional.x86_64: 0";
			} else {
				arch64Result = "hw.optional.x86_64: 1";
			}
        }
        
        // PowerPC machines and OS X 10.3 / 10.4 are treated as 32 bit only
        boolean only32Bit = cpu.startsWith("ppc") || osxVersion.startsWith("10.3.") || osxVersion.startsWith("10.4."); 
        
        // this checks if the current jvm is 64 bit compatible or if the hardware it self is
        boolean only64Bit = "x86_64".equals(Platform.getOSArch()) || arch64Result.trim().endsWith(": 1");
        
        if (!only32Bit || only64Bit) {
            if (only32Bit)
            	return "(osgi.ws=cocoa)";
            if (!only64Bit)
            	return "(osgi.arch=x86_64)";
        	return null;
        }
        // Reached whenever the machine is 32-bit only and not known to be 64-bit capable.
        return "(|(osgi.arch=x86_64)(osgi.ws=cocoa))";
	}
	
    /**
     * Never returns null: each output line is followed by a space, so "10.9.5" comes back as
     * "10.9.5 ", and any failure is logged and yields "".
     */
    protected static String runAndGetOutput(String... args) {
    	try {
	    	ProcessBuilder pb = new ProcessBuilder();
	        pb.command(args);
	        pb.redirectErrorStream(true);
	        Process process = pb.start();
			BufferedReader ds = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
			StringBuilder sb = new StringBuilder();
	        String s;
	        while ((s = ds.readLine()) != null) {
	        	sb.append(s).append(" ");
	        }
	        return sb.toString();
			} finally {
				ds.close();
				process.destroy();
			}
    	} catch (Exception e) {
    		Logger.getLogger(AbstractPlatformServices.class.getName()).log(
					Level.WARNING,
					"Unable to execute program at " + args[0],
					e);
    		return "";
    	}
    }
    
    @Override
    public void addLoginItem(String name, String path) throws Exception
    {
    	// The NativeAutoStart library must be loaded from the shortcut bundle before OSXAutoStart
    	// is used.
    	Bundle bundle = Platform.getBundle("com.privavik.pulse.client.common.shortcut");
    	
    	LibraryLoader libLoader = new LibraryLoader(bundle)
    	{
			@Override
			protected void systemLoadLibrary(String libName)
					throws UnsatisfiedLinkError
			{
				System.loadLibrary(libName);
			}
			
			@Override
			protected void systemLoad(String filename) throws UnsatisfiedLinkError
			{
				System.load(filename);
			}
    	};
    	
    	// we will call APIs from native library in order to add app to login items
		libLoader.loadLibrary("NativeAutoStart");
		// so, in order to enable this app auto start we need to add its name and path to the login items
		OSXAutoStart autoStart = new OSXAutoStart();
		autoStart.enableAutoStart(name, path);
	}
	
    @Override
	public void removeLoginItem(String name, String path) throws Exception
    {
    	Bundle bundle = Platform.getBundle("com.privavik.pulse.client.common.shortcut");
    	
    	LibraryLoader libLoader = new LibraryLoader(bundle)
    	{
			@Override
			protected void systemLoadLibrary(String libName)
					throws UnsatisfiedLinkError
			{
				System.loadLibrary(libName);
			}
			
			@Override
			protected void systemLoad(String filename) throws UnsatisfiedLinkError
			{
				System.load(filename);
			}
    	};
    	
    	// we will call APIs from native library in order to remove app from login items
		libLoader.loadLibrary("NativeAutoStart");
		// so, in order to disable auto start of this app we need to remove its name and path from the login items
		OSXAutoStart autoStart = new OSXAutoStart();
		autoStart.disableAutoStart(name, path);
	}

    
    /**
     * @return the available JREs on the machine
     */
    public SortedSet<JREDescription> getAvailableSystemJREs (IProgressMonitor monitor)
    {
    	// A TreeSet keeps the JREs ordered by JREDescription's own ordering, and entries that
    	// compare equal are kept once.
    	SortedSet<JREDescription> jres = new TreeSet<>();
    	try
    	{
    		// runAndGetOutput joins every output line with a space, so the reader below sees the
    		// whole java_home listing as one line, and the first pass of the loop handles every
    		// entry.
    		final String jvms = runAndGetOutput("/usr/libexec/java_home", "-V");
        
	        BufferedReader reader = new BufferedReader(new StringReader(jvms));
	        String str;
	        
	        // spool through the output and check each entry for necessary values
	        while ((str = reader.readLine()) != null)
	        {
	        	str = str.trim();
	        	// at first, gather up the total jvm count
	        	int offsetFrom = str.indexOf(")") + 2;
	        	int closeBracket = str.indexOf("(");
	        	
	        	// A line without a "(n)" count throws here; the outer catch logs it and the method
	        	// returns null, while a count of zero returns an empty set.
	        	int countStr = Integer.valueOf(str.substring(closeBracket + 1, str.indexOf(")")).trim());
        		
        		// that's to check if there're jvms pushed
	        	// if nothing's found, stop parsing
        		if (countStr == 0)
        		{
        			// no jvms are found, stop inspecting output and terminate
        			return jres;
        		}
        		else
        		{
        			// take the rest of the line after the brackets
        			str = str.substring(offsetFrom, str.length()).trim();

		        	try
		        	{
		        		String[] arr = str.split("\\s+");
		        		
		        		int index = 0;
		        		while (index < arr.length)
		        		{
		        			// a token starting with '/' ends the list of jvm entries
		        			if (arr[index].startsWith("/"))
		        				break;
		        			
		        			String jvmName = arr[index].trim();
		        			// jvm name passed here, cut ':' last symbol
		        			jvmName = jvmName.substring(0, jvmName.length() - 1);
		        			
		        			// that's to cut things like '-b05'
		        			// i.e. in case of '1.6.0_45-b06' we need '1.6.0_45'
		        			if (jvmName.contains("-"))
		        				jvmName = jvmName.substring(0, jvmName.indexOf("-"));
		        			
		        			String arch = arr[index + 1].trim();
		        			// the jvm architecture passed, cut ',' last symbol
		        			arch = arch.substring(0, arch.length() - 1);
		        			
		        			// Any architecture other than x86_64 is recorded as X86.
		        			JREDescription.JREArchitecture architecture = "x86_64".equals(arch) ? JREDescription.JREArchitecture.X86_64 : JREDescription.JREArchitecture.X86;
		        			
		        			// The quoted VM name is assumed to be three tokens; they are joined
		        			// without spaces, so "Java SE 8" becomes "JavaSE8" once the quotes are
		        			// cut.
		        			String javaVm = arr[index + 2] + arr[index + 3] + arr[index + 4];
		        			javaVm = javaVm.trim();
		        			
		        			// A non-matching entry is only logged; index still advances by six, so
		        			// later entries keep their alignment only if this one also had six
		        			// tokens.
		        			if (!javaVm.endsWith("\""))
		        			{
		        				// the entry does not match the expected pattern and is skipped
		        				Logger.getLogger(getClass().getName()).log(
										Level.WARNING,
										"Can not parse /usr/libexec/java_home output");
		        			} 
		        			else
		        			{
		        				// cut '"' entries  which are on the beginning and ending of this string, we already don't need them
		        				javaVm = javaVm.substring(1, javaVm.length() - 1);
		        			
			        			String jrePath = arr[index + 5];
			        			File jre = new File(jrePath);
			        			
			        			JREDescription.JREType type = JREDescription.JREType.JRE;
			        			File jdkDir = new File(jrePath, "jre");
			        			// A directory holding a "jre" subdirectory is treated as a JDK.
			        			if (jre.exists() && jdkDir.isDirectory())
			        				type = JREDescription.JREType.JDK;
			        			
			        			jres.add(new JREDescription (jre, jvmName, architecture, type));
		        			}
		        			// each entry spans six tokens
		        			index = index + 6;
		        		}
		        		// Returning here ends parsing after the first line; a parse failure inside
		        		// is logged, and the method then returns null.
		        		return jres;
		        	}
		        	catch (Exception e)
		        	{
		        		Logger.getLogger(getClass().getName()).log(
								Level.SEVERE,
								"Can not get available jvms",
								e);
		        	}
        		}
	        }
    	}
    	catch (Exception e)
    	{
    		Logger.getLogger(getClass().getName()).log(
					Level.SEVERE,
					"Can not get available jvms",
					e);
    	}
    	return null;
    }
}
