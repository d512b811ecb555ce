package com.privavik.pulse.server.delivery.ws.library;

import com.privavik.pulse.server.delivery.ws.optimizer.SafeSignedContentFactory;
import com.privavik.pulse2.common.util.ProcessMonitor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.signedcontent.SignerInfo;

/**
 * This is a utility class that can be used to sign JAR files.  It is designed to support signing from within the Eclipse
 * runtime (e.g. run from within an Eclipse application as the OSGi process) as well as an environment that does not
 * have a JDK installation (e.g. run on top of a JRE).
 * 
 * Both signers are supported using the same set of initialization parameters.
 */
public class JarSignerTools {
	
	// Delegated signer helper classes
	private Signer signer;
	
	/**
	 * Initialize the JAR signer.  If reflection of signer methods is allowed, we will try to directly invoke
	 * the internal class method.  If we can not find the appropriate class, we will invoke the jarSignPath
	 * executable (if specified).
	 * 
	 * If this is executed on JRE, jarSignPath must point to a valid executable.
	 */
	public void initialize(File keystore, String keystorePassw, String alias, String aliasPassw, String tsaUrl, File jarSignPath) throws KeyStoreException {
		// Checks run in this order, so a null keystore is reported before an unreadable one. The
		// alias password and TSA URL may be null.
		if (keystore == null) {
			throw new IllegalArgumentException("keystore cannot be null");
		} else if (!keystore.canRead()) {
			throw new IllegalArgumentException("Could not read keystore");
		} else if (keystorePassw == null) {
			throw new IllegalArgumentException("keystore password cannot be null");
		} else if (alias == null) {
			throw new IllegalArgumentException("alias cannot be null");
		}
		
		// First, see if we can do a reflection-based invocation
		try {
			Class jarSignerClassImpl = getClass().getClassLoader().loadClass("sun.security.tools.JarSigner");
		
			// A keystore that fails to load in the Signer constructor also lands in this catch.
			// The external signer is then tried and loads the keystore again. Without jarSignPath,
			// the original failure becomes the cause of the UnsupportedOperationException.
			setSigner(new InLineSigner(keystore, keystorePassw, alias, aliasPassw, tsaUrl, jarSignerClassImpl));
			
		} catch (Exception e) {
			// We couldn't utilize a reflective invocation of sun.security.tools.JarSigner, result to using the external jarSigner command utility
			if (jarSignPath != null && jarSignPath.exists()) {
				setSigner(new ExternalSigner(keystore, keystorePassw, alias, aliasPassw, tsaUrl, jarSignPath));
				
			} else {
				throw new UnsupportedOperationException("jarSignPath must be specified when running with a JRE", e);
			}
		}
		
		// Now, test for good keystore
		if (signer.getCertificateChain() == null) {
			throw new KeyStoreException("No certificate chain found for alias " + alias);
		}
				
	}
	
	private void setSigner(Signer signer) {
		this.signer = signer;
	}

	private boolean isInitialized() {
		if (signer != null) {
			return true;
		}
		
		return false;
	}

	/**
	 * Signs the jar, writing the result to the signed jar.
	 */
	public void signJar(File jar, File signedJar) throws Exception {
		if (!isInitialized()) {
			throw new IllegalStateException("initialize() must be called before signJar(File)");
		}
		
		signer.sign(jar, signedJar);
	}
	
	/**
	 * Determine if the JAR of interest was signed by the keystore and alias
	 */
	public boolean isSignedBy(File jar) throws Exception {
		if (!isInitialized()) {
			throw new IllegalStateException("initialize() must be called before isSignedBy(File)");
		}
		
		// If the alias has no chain in the keystore, this is null.
		Certificate [] certificateChain = signer.getCertificateChain();
		if (certificateChain == null) {
			return false;
		}
		
		SafeSignedContentFactory.SafeSignedContentFile sc = SafeSignedContentFactory.getInstance().getSignedContent(jar);
		try {
			SignerInfo[] sis = sc.getSignerInfos();
			// Content with no signer infos counts as unsigned.
			if (sis == null || sis.length == 0) {
				return false;
			}
			
			for (SignerInfo info : sis) {
				Certificate [] signerInfoChain = info.getCertificateChain();
				// A match needs the same chain length and equal certificates in the same order. A
				// shorter or reordered chain is skipped.
				if (certificateChain.length != signerInfoChain.length) {
					continue;
				}
				
				boolean found = true;
				for (int i = 0; i < certificateChain.length; i++) {
					if (!signerInfoChain[i].equals(certificateChain[i])) {
						found = false;
						break;
					}
				}
				
				if (found) {
					// A match was found
					return true;
				}
			}
			
			// no match found
			return false;
			
		} finally {
			// The signed content is closed on every return path.
			sc.close();
		}
	}

	
	// Invokes the external jarsigner executible to sign.
	private class ExternalSigner extends Signer {

		private final File jarSignPath;

		public ExternalSigner(File keystore, String keystorePassw, String alias, String aliasPassw, String tsaUrl, File jarSignPath) {
			super(keystore, keystorePassw, alias, aliasPassw, tsaUrl);
			
			this.jarSignPath = jarSignPath;
		}

		@Override
		public void sign(File jar, File signedJar) throws Exception {
			// The input jar must be writable even though output goes to signedJar.
			if (jar == null || !jar.canWrite()) {
				throw new IllegalArgumentException("Bundle " + (jar == null ? null : jar.getAbsolutePath()) + " can not be written");
			}
			
			// Use external signing utility
			List<String> command = new ArrayList<String>();
			command.add(jarSignPath.getAbsolutePath());
			
			// Disable the JRE problems with SNI signing
	        command.add("-J-Djsse.enableSNIExtension=false");
	        
	        command.add("-keystore");
			command.add(getKeystore().getAbsolutePath());
			
			// The passwords reach jarsigner through its environment, which the process list does not show
			Map<String, String> environment = new HashMap<String, String>();
			command.add("-storepass:env");
			command.add("JARSIGNER_STOREPASS");
			environment.put("JARSIGNER_STOREPASS", getKeystorePassword());
			
			command.add("-digestalg");
			// The external path fixes SHA-256 digest and SHA256withRSA. The inline signer passes no
			// algorithms, so that tool's defaults apply.
			command.add("SHA-256");
			
			command.add("-sigalg");
			command.add("SHA256withRSA");
			
			// The key password is omitted when it equals the keystore password, because
			// getAliasPassword returns null in that case.
			if (getAliasPassword() != null) {
				command.add("-keypass:env");
				command.add("JARSIGNER_KEYPASS");
				environment.put("JARSIGNER_KEYPASS", getAliasPassword());
			}
			
			if (getTsaUrl() != null) {
				command.add("-tsa");
				command.add(getTsaUrl());
			}
			
			command.add("-signedjar");
			command.add(signedJar.getAbsolutePath());
			
			command.add(jar.getAbsolutePath());
			command.add(getAlias());

			// With tries at 3 and a post-decrement test, the executable runs at most 4 times
			// before throwing.
			int tries = 3;
			
			// Ensure that only one sign operation is undertaken at a time
			synchronized (this) {
				while (true) {
					ProcessMonitor pm = ProcessMonitor.exec(null, environment, command.toArray(new String [command.size()]));
					// 10 * 20 * 60 * 1000 = 12,000,000, which is 200 minutes if counted in
					// milliseconds.
					pm.waitForTermination(10 * 20 * 60L * 1000L);
					if (!pm.hasError()) {
						break;
					}
					
					if (tries-- <= 0) {
						System.out.println("Invoked: " + command);
						System.out.println(pm.getErrorMessage());
						throw new Exception("External signing executable, " + jarSignPath + ", returned non-zero exit code");
					}
				}
			}
		}
		
	}

	// Invokes internal class via reflection.
	private class InLineSigner extends Signer {

		private final Method runMethod;
		private final Object jarSigner;

		public InLineSigner(File keystore, String keystorePassw, String alias, String aliasPassw, String tsaUrl,
				Class<?> jarSignerClassImpl) throws SecurityException, NoSuchMethodException, InstantiationException, IllegalAccessException {
		
			super(keystore, keystorePassw, alias, aliasPassw, tsaUrl);
			
			// test failure of reflection up front
			
			runMethod = jarSignerClassImpl.getMethod("run", String[].class);
			if (runMethod == null) {
				throw new IllegalStateException("could not find run method");
			}
			
			// Requires a public no-argument constructor on the tool class. Any reflective failure
			// here sends initialize to the external signer.
			jarSigner = jarSignerClassImpl.newInstance();

		}

		@Override
		public void sign(File jar, File signedJar) throws Exception {
			if (jar == null || !jar.canWrite()) {
				throw new IllegalArgumentException("Bundle " + (jar == null ? null : jar.getAbsolutePath()) + " can not be written");
			}
			
			// Prepare all of the jarsigner.run() parameters
			List<String> arguments = new ArrayList<String>();
			arguments.add("-keystore");
			arguments.add(getKeystore().getAbsolutePath());
			
			arguments.add("-storepass");
			arguments.add(getKeystorePassword());
			
			if (getAliasPassword() != null) {
				arguments.add("-keypass");
				arguments.add(getAliasPassword());
			}
			
			if (getTsaUrl() != null) {
				arguments.add("-tsa");
				arguments.add(getTsaUrl());
			}
			
			arguments.add("-signedjar");
			arguments.add(signedJar.getAbsolutePath());
			
			arguments.add(jar.getAbsolutePath());
			arguments.add(getAlias());
			
			// Ensure that only one sign operation is undertaken at a time
			synchronized (this) {
				// Serialized per signer instance because the same reflected tool instance is
				// reused for every call.
				runMethod.invoke(jarSigner, new Object[] { arguments.toArray(new String[arguments.size()]) });
			}
		}
		
	}

	private abstract class Signer {
		private final File keyStoreFile;
		private final String keyStorePassword;
		private final String alias;
		private final KeyStore keyStore;
		private final String tsaUrl;

		private String aliasPassword;

		public Signer(File keystore, String keystorePassw, String alias, String aliasPassw, String tsaUrl) {
			this.keyStoreFile = keystore;
			this.keyStorePassword = keystorePassw;
			this.alias = alias;
			this.aliasPassword = aliasPassw;
			this.tsaUrl = tsaUrl;
			
			// The keystore is loaded eagerly, so a wrong file or password fails at construction
			// rather than at the first sign call.
			try {
				this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				InputStream in = new BufferedInputStream(new FileInputStream(keystore));
				try {
					keyStore.load(in, keystorePassw.toCharArray());
				} finally {
					in.close();
				}
				
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("This JRE does not contain the necessary encyrption libraries", e);
			} catch (CertificateException e) {
				throw new RuntimeException("Specified keystore and password are invalid", e);
			} catch (IOException e) {
				throw new RuntimeException("Specified keystore and password are invalid", e);
			} catch (KeyStoreException e) {
				throw new RuntimeException("Could not create a default keystore", e);
			}
		}

		public File getKeystore() {
			return keyStoreFile;
		}

		public String getKeystorePassword() {
			return this.keyStorePassword;
		}

		public String getAlias() {
			return this.alias;
		}

		public String getAliasPassword() {
			// Returns null when the alias password equals the keystore password, so both signers
			// leave out -keypass.
			if (aliasPassword != null && 
				aliasPassword.equals(keyStorePassword)) {
				return null;
			} 
			
			return this.aliasPassword;
		}

		public String getTsaUrl() {
			return this.tsaUrl;
		}

		public abstract void sign(File jar, File signedJar) throws Exception;

		public Certificate[] getCertificateChain() throws KeyStoreException {
			return keyStore.getCertificateChain(getAlias());
		}
		
	}
}
