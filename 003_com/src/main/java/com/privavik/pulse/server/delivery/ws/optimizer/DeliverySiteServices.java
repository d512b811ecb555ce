/*
 * Static helpers the site optimizer uses to inspect and rewrite repository artifacts. They check
 * that a jar carries valid signatures and turn a canonical or Pack200-packed artifact into a plain
 * jar file that can be compared. They also re-sign a jar by piping it through p2 processing steps
 * into a temporary file, build a JarSignerTools from the keystore kept under the data directory,
 * and add a missing download.md5 property to a descriptor. Temporary files created here belong to
 * the caller, either through ComparableFile.cleanup or the returned File.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.common.DeliveryServerURIsService;
import com.privavik.pulse.server.delivery.ws.library.JarSignerTools;
import com.privavik.pulse.server.delivery.ws.library.RemoveSigningStep;
import com.privavik.pulse.server.delivery.ws.library.SignStep;
import com.privavik.pulse.server.delivery.ws.library.XORInputStream;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStep;
import org.eclipse.equinox.internal.provisional.p2.artifact.repository.processing.ProcessingStepHandler;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.osgi.signedcontent.SignedContentEntry;
import org.eclipse.osgi.signedcontent.SignerInfo;

public class DeliverySiteServices {
	
    public static boolean isCorrectlySigned(File artifact) {
    	try {
	    	// The signed-content file is closed in the inner finally even on an early return; any
	    	// exception, including a failed validity check or entry verification, makes the answer
	    	// false.
	    	SafeSignedContentFactory.SafeSignedContentFile signedContentFile = SafeSignedContentFactory.getInstance().getSignedContent(artifact);
	    	try {
		    	if (!signedContentFile.isSigned()) {
		    		return false;
		    	}
		    	SignerInfo[] signers = signedContentFile.getSignerInfos();
		    	if (signers == null || signers.length == 0)
		    		return false;
		
		        // Every signer must pass checkValidity and every signed entry must verify; the
		        // first failure throws and ends in the catch.
		        for (SignerInfo signerInfo : signers) {
		            signedContentFile.checkValidity(signerInfo);
		        }
		    	for (SignedContentEntry entry : signedContentFile.getSignedEntries()) {
		    		entry.verify();
		    	}
		    	return true;
	    	} finally {
	    		signedContentFile.close();
	    	}
    	} catch (Exception e) {
    		//NOTE: any exception results in treating it as unsigned.
    		return false;
    	}
    }
    
    public static ComparableFile prepareFileForDescriptor(SimpleArtifactRepository repository, IArtifactDescriptor descriptor, UnpackRecursionFlag recursionFlag, IProgressMonitor monitor) throws IOException {
        // Canonical artifacts are used in place, with cleanup off so cleanup never deletes a
        // repository file. Packed ones are unpacked into a new temporary jar that cleanup deletes,
        // and any other format yields null.
        if (isCanonical(descriptor)) {
            return new ComparableFile(repository.getArtifactFile(descriptor),false);
        } else if (isPacked(descriptor)) {
            File temp = File.createTempFile("pulse.unpacked.", ".jar");
            boolean success=false;
            // 1048576 bytes is a 1 MiB buffer.
            OutputStream tempOutputStream = new BufferedOutputStream(new FileOutputStream(temp), 1048576);
            try {
            	getUnpackedArtifact(repository, descriptor, tempOutputStream, recursionFlag, monitor);
            	success=true;
            } finally {
                tempOutputStream.close();
                // On failure the half-written temp file is removed and the exception propagates,
                // so no ComparableFile is returned for it.
                if (!success) {
                	temp.delete();
                }
            }
            return new ComparableFile(temp,true);
        } else {
            return null;
        }
    }
    
    /**
     * Pairs a file with whether it is a temporary copy; callers call cleanup once done comparing
     * so only temporary copies are deleted.
     */
    public static class ComparableFile {
        public File file;
        private boolean cleanup;
        protected ComparableFile(File file, boolean cleanup) {
            this.file = file;
            this.cleanup = cleanup;
        }
        
        public void cleanup() {
            if (cleanup) {
                file.delete();
            }
        }
    }
    
	public static boolean isPacked(IArtifactDescriptor descriptor) {
		return ArtifactDescriptor.FORMAT_PACKED.equals(descriptor.getProperty(ArtifactDescriptor.FORMAT));
	}
	
	public static boolean isCanonical(IArtifactDescriptor descriptor) {
		// An artifact with no format property is treated as canonical.
		return descriptor.getProperty(ArtifactDescriptor.FORMAT) == null;
	}
	
	public static void getUnpackedArtifact(SimpleArtifactRepository repository, IArtifactDescriptor descriptor, OutputStream stream, UnpackRecursionFlag recursionFlag, IProgressMonitor monitor) throws IOException {
		try {
		    // The stored file is read as gzip-wrapped Pack200 and unpacked into a jar stream
		    // layered on the caller's stream.
		    InputStream input = new BufferedInputStream(new FileInputStream(repository.getArtifactFile(descriptor)), 1048576);
		    try {
			    JarOutputStream jarStream = new InlineUnpackingJarOutputStream(stream, recursionFlag);
			    try {
			        InputStream gzis = new GZIPInputStream(input, 1048576);
			        Pack200.newUnpacker().unpack(gzis, jarStream);
			    } finally {
			    	//IMPORTANT: this writes the JarEntry post ops to the tempOutputStream
			    	jarStream.close();
			    }
		    } finally {
		    	input.close();
		    }
		} catch (IOException e) {
            // Only IOExceptions are wrapped, with the descriptor in the message and the original
            // as cause; other exceptions pass through unchanged.
            IOException wrapped = new IOException("Unable to unpack " + descriptor);
            wrapped.initCause(e);
            throw wrapped;
		}
	}
	
    public static File resign(File unsignedJar, JarSignerTools jarSignerTools) throws Exception {
        // Existing signing is removed before signing anew; the handler chains the steps so written
        // bytes pass through them on the way to the file.
        return executeSteps(unsignedJar, new ProcessingStep[] {
            new RemoveSigningStep(),
            new SignStep(jarSignerTools)
        }, "pulse.repacked.");
    }

	private static File executeSteps(File inputFile, ProcessingStep[] steps, String prefix) throws Exception {
        File resultFile = File.createTempFile(prefix, ".jar");
        // deleteOnExit means even a successful result disappears when the JVM exits, so a caller
        // that needs it longer must copy or move it first.
        resultFile.deleteOnExit();
        boolean success = false;
        try {
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(resultFile));
            try {
            	ProcessingStepHandler handler = new ProcessingStepHandler();
                OutputStream finalOutput = handler.link(steps, outputStream, null);
                try {
	                InputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile));
	                try {
	                	StreamServices.copy(inputStream, finalOutput);
	                } finally {
	                    inputStream.close();
	                }
                } finally {
                	// Closing finalOutput lets the steps flush their results before the file
                	// stream closes. success is set only after that, so a failure in any step
                	// leaves no file behind.
                	finalOutput.close();
                }
                success = true;
            } finally {
                outputStream.close();
            }
        } finally {
        	//
        	// If unsuccessful, we should remove the file, since it's incomplete.
        	//
        	if (!success) {
        		resultFile.delete();
        	}
        }
        return resultFile;
	}
	
	
	public static JarSignerTools intializeJarSigner() throws FileNotFoundException, IOException, KeyStoreException {
        // Both the keystore and its password file live in system-config/private/signing under the
        // data directory.
        File keystoreDirectory = new File(ModelTransaction.getDataDirectory(), "system-config/private/signing");
        File keystore = new File(keystoreDirectory, "keystore.jks");
		File hash = new File(keystoreDirectory, "keystore.hash");
        SortedProperties secrets = new SortedProperties();
        String device = URIUtil.toUnencodedString(DeliveryServerURIsService.getInstance().getControlServerURI());
        // The properties file is read through an XORInputStream keyed by the bytes of the
        // unencoded control server URI, so reading it depends on that URI being the same as when
        // the file was written; getBytes uses the platform default charset.
        XORInputStream inputStream = new XORInputStream(new BufferedInputStream(new FileInputStream(hash)), device.getBytes());
        try {
        	secrets.load(inputStream);
        } finally {
        	inputStream.close();
        }
		JarSignerTools signer = new JarSignerTools();
		// A property missing from the file is passed on as null.
		signer.initialize(
			keystore,
			secrets.getProperty("keystorepass"),
			secrets.getProperty("keyalias"),
			secrets.getProperty("keypass"),
			secrets.getProperty("tsaurl"),
			findJarSignPath());
		return signer;
	}
	
	/**
	 * Search order: /usr/bin/jarsigner on macOS, bin under java.home, bin under its parent when
	 * java.home is a folder named jre, then the jarsigner.path property; null when none is found.
	 */
	private static File findJarSignPath() {
		//CONSIDER: should use eclipse.executable to find this
        if ("macosx".equals(Platform.getOS())) {
            File path = new File("/usr/bin/jarsigner");
            if (path.isFile()) {
            	return path;
            }
        }
        String jarsignername = "win32".equals(Platform.getOS()) ? "jarsigner.exe" : "jarsigner";
        File javaHome = new File(System.getProperty("java.home"));
        File jarPath = new File(javaHome, "bin/" + jarsignername);
        if (jarPath.exists()) { 
        	return jarPath;
        }
        if (javaHome.getName().equals("jre")) {
            jarPath = new File(javaHome.getParentFile(), "bin/" + jarsignername);
            if (jarPath.exists()) {
            	return jarPath;
            }
        }
        // The property is consulted only once the JDK locations fail; a path that is set but does
        // not exist is logged as severe.
        if (System.getProperty("jarsigner.path") != null) {
        	jarPath = new File(System.getProperty("jarsigner.path"));
        	if (jarPath.exists()) {
        		return jarPath;
        	} else {
        		//let the user know to fix this
        		DeliveryLog.io().log(Level.SEVERE, "jarsigner.path specified for server is not configured correctly; " + jarPath + " does not exist");
            	return null;
        	}
        }
        return null;
	}
	
	public static boolean calculateMD5IfNeeded(SimpleArtifactRepository artifactRepository, IArtifactDescriptor descriptor, byte[] buffer) {
		// Returns true only when a digest was computed and the repository saved; false when the
		// property already exists, the artifact is a directory or anything fails.
		if (descriptor.getProperty("download.md5") != null)
			return false;
		File artifactFile = artifactRepository.getArtifactFile(descriptor);
		try {
			// A missing file is thrown so that it reaches the same warning path as read errors.
			if (artifactFile == null)
				throw new FileNotFoundException(descriptor.toString());
	        if (artifactFile.isDirectory()) {
	        	//skip calculating directory MD5 - they are never downloaded
	            return false;
	        }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream inputStream = new FileInputStream(artifactFile);
            try {
			    int bytesRead;
			    // The caller's buffer is reused for every read and must have nonzero length, since
			    // a read into an empty buffer returns 0 and the loop would not end.
			    while ((bytesRead = inputStream.read(buffer)) >= 0) {
			        digest.update(buffer, 0, bytesRead);
			    }
            } finally {
            	inputStream.close();
            }
	        byte[] md5 = digest.digest();
	        StringBuffer md5buffer = new StringBuffer();
		    // Each byte is masked to 0 to 255 and padded to two hex digits, e.g. 0x0A gives 0a, so
		    // the 16-byte digest becomes 32 characters.
		    for (int i = 0; i < md5.length; i++) {
		       if ((0xFF & md5[i]) < 0x10)
		    	   md5buffer.append('0');
		       md5buffer.append(Integer.toHexString((0xFF & md5[i])));
		    }
            String md5String = md5buffer.toString();
            ((ArtifactDescriptor)descriptor).setProperty("download.md5", md5String);
            // The descriptor is cast to ArtifactDescriptor to set the property, and a
            // ClassCastException falls into the catch; save writes the whole repository on each
            // call.
            artifactRepository.save();
            return true;
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to calculate MD5 of: " + artifactFile, e);
    		//NOTE: returning 'false' is okay, because it just means we don't augment the descriptor with MD5.
    		return false;
		}
	}
}
