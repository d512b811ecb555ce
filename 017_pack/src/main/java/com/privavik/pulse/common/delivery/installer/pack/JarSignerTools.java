/*
 * Signs jars with one keystore alias and checks whether a jar's signers match that alias's
 * certificate chain. initialize must run first. It validates its arguments, then tries to run the
 * sun.security.tools.JarSigner class in-process, and falls back to an external jarsigner
 * executable if that fails. Either Signer loads the keystore in its constructor, and initialize
 * then reads the alias chain once. signJar and isSignedBy delegate to the chosen signer, and throw
 * IllegalStateException while none is set.
 */
package com.privavik.pulse.common.delivery.installer.pack;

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

public class JarSignerTools {

	/**
	 * Null until initialize succeeds, which is the test isInitialized uses; calling initialize
	 * again replaces it.
	 */
	private Signer signer;

	public void initialize(File keyStore, String keyStorePassword,
			String alias, String aliasPassword, String tsaUrl, File jarSignPath)
			throws KeyStoreException {
		if (keyStore == null) {
			throw new IllegalArgumentException("keystore cannot be null");
		}
		// canRead is also false for a missing file, so a nonexistent path stops here before any
		// Signer tries to open it.
		if (!keyStore.canRead()) {
			throw new IllegalArgumentException("Could not read keystore");
		}
		if (keyStorePassword == null) {
			throw new IllegalArgumentException("keystore password cannot be null");
		}
		if (alias == null) {
			throw new IllegalArgumentException("alias cannot be null");
		}
		// The catch takes both a failed class load and any exception from the InLineSigner
		// constructor, including the RuntimeException it throws when the keystore cannot be
		// loaded.
		try {
			// First, try to use the Sun JarSigner class and run it inline
			Class sunSignerClass = getClass().getClassLoader().loadClass("sun.security.tools.JarSigner");
			setSigner(new InLineSigner(keyStore, keyStorePassword, alias, aliasPassword, tsaUrl, sunSignerClass));
		} catch (Exception ex) {
			// Inline signing is not available; fall back to the external jarsigner executable,
			// which must have been supplied.
			if (jarSignPath == null || !jarSignPath.exists()) throw new UnsupportedOperationException(
					"jarSignPath must be specified when running with a JRE", ex);
			// The ExternalSigner constructor loads the keystore itself, so a load failure here
			// propagates out of initialize as a RuntimeException.
			setSigner(new ExternalSigner(keyStore, keyStorePassword, alias,	aliasPassword, tsaUrl, jarSignPath));			
		}
		
		// Make sure our chain is available (throws KeyStore exception if there's a problem)
		signer.getCertificateChain();
	}

	private void setSigner(Signer signer) {
		this.signer = signer;
	}
	
	private boolean isInitialized() {
		if (signer != null) return true;
		return false;
	}

	/**
	 * Signs the specified unsigned jar and put the result in the specified
	 * signed jar
	 * 
	 * @param unsignedJar
	 *            an unsigned jar to sign
	 * @param signedJar
	 *            a valid output for the signed jar
	 * @throws Exception
	 */
	public void signJar(File unsignedJar, File signedJar) throws Exception {
		if (!isInitialized()) {
			throw new IllegalStateException(
					"initialize() must be called before signJar(File)");
		}
		signer.sign(unsignedJar, signedJar);
	}

	/**
	 * Determine if the specified file is signed by this signer.
	 * 
	 * @param packFile
	 *            a file to check to see if it is signed
	 * @return true if this signer was used to sign the specified file
	 * @throws Exception
	 */
	public boolean isSignedBy(File packFile) throws Exception {
		if (!isInitialized()) {
			throw new IllegalStateException(
					"initialize() must be called before isSignedBy(File)");
		}
		// KeyStore.getCertificateChain returns null when the alias is absent or is not a key
		// entry. An unknown alias therefore reports every file as unsigned instead of throwing.
		Certificate[] certs = signer.getCertificateChain();
		if (certs == null) {
			return false;
		}
		SafeSignedContentFactory.SafeSignedContentFile fileContent = SafeSignedContentFactory
				.getInstance().getSignedContent(packFile);
		// The finally block closes the signed content on every exit: an early false, a match, no
		// match or an exception.
		try {
			SignerInfo[] infos = fileContent.getSignerInfos();
			if (infos == null || infos.length == 0) {
				return false;
			}
			for (SignerInfo info : infos) {
				// Check to see if any of the signer chains match
				// If any match, we consider it good
				Certificate[] chain = info.getCertificateChain();
				// Each break skips the return and moves to the next signer. A chain matches only
				// if it has the same length and an equal certificate at every index. For example,
				// a local chain of leaf, intermediate, root against a file chain of leaf, root
				// breaks on length.
				match: {
					if (certs.length != chain.length) {
						break match;
					}
					for (int i = 0; i < certs.length; i++) {
						if (!chain[i].equals(certs[i])) {
							break match;
						}
					}
					return true;
				}
			}
			// No chains match
			return false;
		} finally {
			fileContent.close();
		}
	}

	private class InLineSigner extends Signer {
		private final Method runMethod;
		private final Object jarSigner;

		public InLineSigner(File keyStore, String keyStorePassword, String alias,
				String aliasPassword, String tsaUrl, Class sunJarSignerClass) throws SecurityException,
				NoSuchMethodException, InstantiationException, IllegalAccessException {
			super(keyStore, keyStorePassword, alias, aliasPassword, tsaUrl);
			// A missing public run(String[]) method, or a failing public no-argument constructor,
			// throws to initialize's catch, which then selects the external signer.
			runMethod = sunJarSignerClass.getMethod("run", new Class[] { String[].class });
			if (runMethod == null) throw new IllegalStateException("could not find run method");
			jarSigner = sunJarSignerClass.newInstance();
		}

		@Override
		public void sign(File unsignedBundle, File signedBundle) throws Exception {
			// canWrite is false for a missing file, so the input jar must exist and be writable.
			if (unsignedBundle == null || !unsignedBundle.canWrite()) throw new IllegalArgumentException(
					"Bundle " + unsignedBundle.getAbsolutePath() + " can not be written");
			
			// The options come first, then the output path after -signedjar, then the input jar,
			// then the alias. For example, with no TSA and a key password equal to the store
			// password, the array is -keystore K -storepass P -signedjar OUT IN alias.
			List params = new ArrayList();
			params.add("-keystore");
			params.add(getKeystore().getAbsolutePath());
			params.add("-storepass");
			params.add(getKeystorePassword());
			// getAliasPassword returns null when it equals the store password, so -keypass is left
			// off in that case.
			if (getAliasPassword() != null) {
				params.add("-keypass");
				params.add(getAliasPassword());
			}
			if (getTsaUrl() != null) {
				params.add("-tsa");
				params.add(getTsaUrl());
			}
			params.add("-signedjar");
			params.add(signedBundle.getAbsolutePath());
			params.add(unsignedBundle.getAbsolutePath());
			params.add(getAlias());

			// Calls through the single shared jarSigner instance are serialized on this signer.
			synchronized (this) {
				runMethod.invoke(jarSigner, new Object[] { params.toArray(new String[params.size()]) });
			}
		}
	}

	private class ExternalSigner extends Signer {
		private final File jarSignPath;

		public ExternalSigner(File keyStore, String keyStorePassword, String alias,
				String aliasPassword, String tsaUrl, File jarSignPath) {
			super(keyStore, keyStorePassword, alias, aliasPassword, tsaUrl);
			this.jarSignPath = jarSignPath;
		}

		@Override
		public void sign(File unsignedBundle, File signedBundle) throws Exception {
			if (unsignedBundle == null || !unsignedBundle.canWrite()) throw new IllegalArgumentException(
					"Bundle " + unsignedBundle.getAbsolutePath() + " can not be written");
			
			List params = new ArrayList();
			// The executable path is the first element, so the array is the whole command line
			// passed to ProcessMonitor.exec.
			params.add(jarSignPath.getAbsolutePath());
			params.add("-keystore");
			params.add(getKeystore().getAbsolutePath());
			// The passwords reach jarsigner through its environment, which the process list does not show
			Map environment = new HashMap();
			// jarsigner's :env form reads the password from the named environment variable, so
			// params holds only the variable name.
			params.add("-storepass:env");
			params.add("JARSIGNER_STOREPASS");
			environment.put("JARSIGNER_STOREPASS", getKeystorePassword());
			if (getAliasPassword() != null) {
				params.add("-keypass:env");
				params.add("JARSIGNER_KEYPASS");
				environment.put("JARSIGNER_KEYPASS", getAliasPassword());
			}
			if (getTsaUrl() != null) {
				params.add("-tsa");
				params.add(getTsaUrl());
			}
			params.add("-signedjar");
			params.add(signedBundle.getAbsolutePath());
			params.add(unsignedBundle.getAbsolutePath());
			params.add(getAlias());

			// Run the external signer, retrying a few times before giving up
			synchronized (this) {
				// The post-decrement check allows four runs in total. Failures one to three see
				// countDown at 3, 2 and 1 and retry; the fourth sees 0 and throws.
				int countDown = 3;
				while (true) {
					ProcessMonitor monitor = ProcessMonitor.exec(null, environment, (String[]) params.toArray(new String[params
							.size()]));
					// The limit passed is 2*100*60*1000, which is 12,000,000, checked before
					// hasError on each attempt.
					monitor.waitForTermination(2 * 100 * 60 * 1000);
					if (!monitor.hasError()) break;

					if (countDown-- > 0) continue;
					// This prints only after the last failed run; the printed list holds
					// environment variable names, not the passwords themselves.
					System.out.println("Invoked: " + params);
					System.out.println(monitor.getErrorMessage());
					throw new Exception("External signing executable, " + jarSignPath + ", returned non-zero exit code");
				}
			}
		}
	}

	/**
	 * Holds the signing settings and the keystore, which is loaded once when the subclass is
	 * constructed.
	 */
	private abstract class Signer {
		private final File keyStoreFile;
		private final String keyStorePassword;
		private final String alias;
		private final KeyStore keyStore;
		private final String tsaUrl;
		private String aliasPassword;

		public Signer(File keyStoreFile, String keyStorePassword, String alias, String aliasPassword, String tsaUrl) {
			this.keyStoreFile = keyStoreFile;
			this.keyStorePassword = keyStorePassword;
			this.alias = alias;
			this.aliasPassword = aliasPassword;
			this.tsaUrl = tsaUrl;
			try {
				// The keystore is read as the JVM default type, so a file in another format fails
				// here. All four checked exceptions are rethrown unchecked.
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				InputStream is = new BufferedInputStream(new FileInputStream(keyStoreFile));
				try {
					// keyStorePassword cannot be null here because initialize rejects a null
					// password first.
					keyStore.load(is, keyStorePassword.toCharArray());
				} finally {
					is.close();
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
			return keyStorePassword;
		}

		public String getAlias() {
			return alias;
		}

		public String getAliasPassword() {
			// Returns null both when no alias password was given and when it equals the store
			// password, so signers then omit the key password option.
			if (aliasPassword != null && aliasPassword.equals(keyStorePassword)) return null;
			return aliasPassword;
		}

		public String getTsaUrl() {
			return tsaUrl;
		}

		public abstract void sign(File unsignedBundle, File signedBundle) throws Exception;

		public Certificate[] getCertificateChain() throws KeyStoreException {
			// Returns null when the alias has no chain, which isSignedBy treats as unsigned.
			return keyStore.getCertificateChain(getAlias());
		}
	}
}
