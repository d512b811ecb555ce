package com.privavik.pulse2.tools.site.internal;

import com.privavik.pulse2.common.util.ProcessMonitor;
import com.privavik.pulse2.tools.site.SafeSignedContentFactory;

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

import org.eclipse.osgi.signedcontent.SignedContent;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.eclipse.osgi.signedcontent.SignerInfo;

/**
 * Uses JRE dependent methods to sign JARs.
 */
public class JarSignerTools {

	private Signer signer;
	private SignedContentFactory signedContentFactory;

	/**
	 * Initializes an inline or external signer.
	 * 
	 * @param keyStore
	 *            KeyStore file to use. Must be accessible to the current
	 *            user. Cannot be null.
	 * @param keyStorePassword
	 *            The password to use when using the keystore. Cannot be
	 *            null.
	 * @param alias
	 *            The alias associated with the key. Cannot be null.
	 * @param tsaUrl
	 *            The URL of the timestamp authority to use for signing. Can
	 *            be null.
	 * @param jarSignPath
	 *            Path to the jarSign binary to use when the JarSigner class
	 *            is not available.
	 * @throws KeyStoreException
	 *             If the certificate chain cannot be read from the keystore.
	 * @throws UnsupportedOperationException
	 *             If the JAR Signer classes could not be instantiated and no
	 *             existing jarSignPath was given.
	 */
	public void initialize(File keyStore, String keyStorePassword, String alias,
			String tsaUrl, File jarSignPath) throws KeyStoreException {
		if (keyStore == null) {
			throw new IllegalArgumentException("keystore cannot be null");
		} else if (!keyStore.canRead()) {
			throw new IllegalArgumentException("Could not read keystore");
		} else if (keyStorePassword == null) {
			throw new IllegalArgumentException(
					"keystore password cannot be null");
		} else if (alias == null) {
			throw new IllegalArgumentException("alias cannot be null");
		}
		// Any failure here falls back to the external executable. That includes a missing class, a
		// missing run method, a failed instantiation, or a keystore that cannot be loaded. In that
		// last case the ExternalSigner constructor loads the keystore again and its
		// RuntimeException leaves initialize.
		try {
			/* mess around with reflection to resolve the tool: the JDK's jarsigner (its package is opened
			   to the caller by --add-exports jdk.jartool/sun.security.tools.jarsigner=ALL-UNNAMED) */
			final ClassLoader cl = this.getClass().getClassLoader();
			final Class<?> signer = cl.loadClass("sun.security.tools.jarsigner.Main");
			setSigner(new InLineSigner(keyStore, keyStorePassword, alias,
					tsaUrl, signer));
		} catch (Exception e) {
			/* fall back to the external jarsigner executable */
			if (jarSignPath == null || !jarSignPath.exists()) {
				throw new UnsupportedOperationException("jarSignPath must " +
						"be specified when running with a JRE", e);
			}
			setSigner(new ExternalSigner(keyStore, keyStorePassword, alias,
					tsaUrl, jarSignPath));
		}
		// The factory is optional. Without it signing still works, but isSignedBy throws
		// IllegalStateException.
		try {
			/* without a SignedContentFactory, signatures can't be verified */
			this.signedContentFactory = SafeSignedContentFactory.getInstance();
		} catch (Exception e) {
			System.err.println("SignedContentFactory will not be available");
		}
		// Reads the chain now, so a KeyStoreException surfaces from initialize rather than from
		// the first isSignedBy.
		signer.getCertificateChain();
	}

	private void setSigner(Signer signer) {
		this.signer = signer;
	}
	
	private boolean isInitialized() {
		if (this.signer != null) {
			return true;
		}
		return false;
	}

	/**
	 * Signs the specified JAR.
	 * 
	 * @param unsignedJar
	 *            The JAR to sign. Cannot be null.
	 * @param signedJar
	 *            The location to store the new signed JAR. Cannot be null.
	 * @throws Exception
	 *             If signing fails.
	 */
	public void signJar(File unsignedJar, File signedJar) throws Exception {
		if (!isInitialized()) {
			throw new IllegalStateException("initialize() must be called before"
					+ " signJar(File)");
		}
		this.signer.sign(unsignedJar, signedJar);
	}

	/**
	 * Determines if the specified JAR file was signed with the current key.
	 * 
	 * @param jar
	 *            The JAR file to check. Cannot be null.
	 * @return True if the specified JAR has data signed with the key being used
	 *         by this signer, else false.
	 * @throws Exception
	 *             If there is an error reading the specified JAR or the
	 *             associated signature data, or if SignedContentFactory is not
	 *             available.
	 */
	public boolean isSignedBy(File jar) throws Exception {
		if (!isInitialized()) {
			throw new IllegalStateException("initialize() must be called before"
					+ " isSignedBy(File)");
		} else if (this.signedContentFactory == null) {
			throw new IllegalStateException("SignedContentFactory is not " +
					"available");
		}

		// KeyStore returns null here when the alias holds no certificate chain.
		final Certificate[] certificateChain = this.signer.getCertificateChain();
		if (certificateChain == null) {
			return false;
		}
		final SignedContent signedContent = this.signedContentFactory
				.getSignedContent(jar);
		try {
			final SignerInfo[] signerInfos = signedContent.getSignerInfos();
			if (signerInfos == null || signerInfos.length == 0) {
				return false;
			}
			// One matching signer is enough. A match needs equal length and equal certificates in
			// the same order. For example, a 2-certificate key chain never matches a 3-certificate
			// signer chain, even if they share a prefix.
			for (SignerInfo signerInfo : signerInfos) {
				final Certificate[] certChain = signerInfo
						.getCertificateChain();
				if (certificateChain.length == certChain.length) {
					/* compare each cert */
					int i = 0;
					while (i < certificateChain.length
							&& certChain[i].equals(certificateChain[i])) {
						i++;
					}
					if (i == certificateChain.length) {
						/* every cert matched */
						return true;
					}
				}
			}
			/* no match found */
			return false;
		} finally {
			// Only SafeSignedContentFile instances are closed, and this runs on every return path.
			if (signedContent instanceof SafeSignedContentFactory
					.SafeSignedContentFile) {
				((SafeSignedContentFactory.SafeSignedContentFile)signedContent)
						.close();
			}
		}
	}

	/**
	 * A class that signs files via an in-line call to the JarSigner tool.
	 */
	private class InLineSigner extends Signer {

		private Object jarSigner;
		private final Method runMethod;

		/**
		 * Creates a new inline jar signer using the specified key store, alias,
		 * and passwords to sign all added files.
		 * 
		 * @param keyStoreFile
		 *            KeyStore file to use. Must be accessible to the current
		 *            user. Cannot be null.
		 * @param keyStorePassword
		 *            The password to use when using the keystore. Cannot be
		 *            null.
		 * @param alias
		 *            The alias associated with the key. Cannot be null.
		 * @param tsaUrl
		 *            The url of the timestamp server to use, or null.
		 * @param signerClass
		 *            The class with the 'run' method to use for signing JARs.
		 *            Cannot be null.
		 * @throws SecurityException
		 *             If a security mechanism denies access to the methods in
		 *             this class.
		 * @throws NoSuchMethodException
		 *             If signerClass does not have the required methods.
		 * @throws InstantiationException
		 *             if the signer class can not be instantiated.
		 * @throws IllegalAccessException
		 *             if the signer class can not be accessed.
		 */
		public InLineSigner(File keyStoreFile, String keyStorePassword,
				String alias, String tsaUrl, Class<?> signerClass)
				throws SecurityException, NoSuchMethodException,
				InstantiationException, IllegalAccessException {
			super(keyStoreFile, keyStorePassword, alias, tsaUrl);
			// run takes a single String[] of jarsigner arguments.
			this.runMethod = signerClass.getMethod("run", String[].class);
			if (this.runMethod == null) {
				throw new IllegalStateException("could not find run method");
			}
			this.jarSigner = signerClass.newInstance();
		}

		@Override
		public void sign(File unsignedJar, File signedJar) throws Exception {
			if (unsignedJar == null || !unsignedJar.canWrite()) {
				throw new IllegalArgumentException("Bundle "
						+ (unsignedJar == null ? null : unsignedJar.getAbsolutePath())
						+ " can not be written");
			}
			// The program name is left out because run receives only arguments. ExternalSigner
			// puts the executable path first instead.
			final List<String> args = new ArrayList<String>();
			/* don't include the command */
			args.add("-keystore");
			args.add(getKeystore().getAbsolutePath());
			args.add("-storepass");
			args.add(getKeystorePassword());
			if (getTsaUrl() != null) {
				args.add("-tsa");
				args.add(getTsaUrl());
			}
			args.add("-signedjar");
			args.add(signedJar.getAbsolutePath());
			// jarsigner expects options first, then the jar, then the alias, so this order must
			// stay.
			args.add(unsignedJar.getAbsolutePath());
			args.add(getAlias());
			// The JDK's jarsigner keeps the arguments of a run, so each signing gets a new one.
			synchronized (this) {
				this.jarSigner = this.runMethod.getDeclaringClass().newInstance();
				this.runMethod.invoke(this.jarSigner, new Object[] {args
						.toArray(new String[args.size()])});
			}
		}
	}
	
	/**
	 * A class that signs jar using an external call to the JarSign tool
	 * bundled with the Java SDK.
	 */
	private class ExternalSigner extends Signer {

		private final File jarSignPath;

		/**
		 * Creates a new external jar signer using the specified key store,
		 * alias, and passwords to sign all added files.
		 * 
		 * @param keyStoreFile
		 *            KeyStore file to use. Must be accessible to the current
		 *            user. Cannot be null.
		 * @param keyStorePassword
		 *            The password to use when using the keystore. Cannot be
		 *            null.
		 * @param alias
		 *            The alias associated with the key. Cannot be null.
		 * @param tsaUrl
		 *            The url of the timestamp server to use, or null.
		 * @param jarSignPath
		 *            The path to the binary to use to sign the JAR.
		 */
		public ExternalSigner(File keyStoreFile, String keyStorePassword,
				String alias, String tsaUrl, File jarSignPath) {
			super(keyStoreFile, keyStorePassword, alias, tsaUrl);
			this.jarSignPath = jarSignPath;
		}

		@Override
		public void sign(File unsignedJar, File signedJar) throws Exception {
			if (unsignedJar == null || !unsignedJar.canWrite()) {
				throw new IllegalArgumentException("Bundle "
						+ (unsignedJar == null ? null : unsignedJar.getAbsolutePath())
						+ " can not be written");
			}
			final List<String> args = new ArrayList<String>();
			args.add(this.jarSignPath.getAbsolutePath());
			args.add("-keystore");
			args.add(getKeystore().getAbsolutePath());
			/* the password reaches jarsigner through its environment, which the process list does not show */
			final Map<String, String> environment = new HashMap<String, String>();
			args.add("-storepass:env");
			args.add("JARSIGNER_STOREPASS");
			environment.put("JARSIGNER_STOREPASS", getKeystorePassword());
			if (getTsaUrl() != null) {
				args.add("-tsa");
				args.add(getTsaUrl());
			}
			args.add("-signedjar");
			args.add(signedJar.getAbsolutePath());
			args.add(unsignedJar.getAbsolutePath());
			args.add(getAlias());
			synchronized (this) {
				/* up to 3 retries after the first failed attempt */
				int attempt = 3;
				while (true) {
					final ProcessMonitor monitor = ProcessMonitor.exec(null, environment,
							args.toArray(new String[args.size()]));
					/* wait up to 200 minutes for this to finish */
					monitor.waitForTermination(12000000);
					if (monitor.hasError()) {
						if (attempt > 0) {
							/* try again */
							attempt--;
							continue;
						}

						System.out.println("Invoked: " + args);
						System.out.println(monitor.getErrorMessage());
						throw new Exception("External signing executable, "
								+ this.jarSignPath
								+ ", returned non-zero exit code");
					}

					/* we successfully finished, stop now */
					break;
				}
			}
		}
	}

	/**
	 * Base tool that can be used to sign jars.
	 */
	private abstract class Signer {

		/**
		 * The keystore to use when signing.
		 */
		private final File keyStoreFile;

		/**
		 * The password used to access the keystore.
		 */
		private final String keyStorePassword;

		/**
		 * The alias to use when signing.
		 */
		private final String alias;
		
		/**
		 * A cache of the keystore.
		 */
		private final KeyStore keyStore;

		/**
		 * The url of the timestamp authority server to use when signing
		 * jars, or null if no time stamp server should be used.
		 */
		private final String tsaUrl;

		/**
		 * Creates a new jar signer using the specified key store, alias,
		 * and passwords to sign all added files.
		 * 
		 * @param keyStoreFile
		 *            KeyStore file to use. Must be accessible to the current
		 *            user. Cannot be null.
		 * @param keyStorePassword
		 *            The password to use when using the keystore. Cannot be
		 *            null.
		 * @param alias
		 *            The alias associated with the key. Cannot be null.
		 * @param tsaUrl
		 *            The url of the timestamp server to use, or null.
		 */
		public Signer(File keyStoreFile, String keyStorePassword,
				String alias, String tsaUrl) {
			super();
			this.keyStoreFile = keyStoreFile;
			this.keyStorePassword = keyStorePassword;
			this.alias = alias;
			this.tsaUrl = tsaUrl;
			try {
				// Uses the JRE's default keystore type, so the file must be in that format.
				this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				final InputStream in = new BufferedInputStream(
						new FileInputStream(keyStoreFile));
				try {
		            // The keystore is loaded eagerly, so a wrong password or an unreadable file
		            // fails at construction rather than at signing.
		            this.keyStore.load(in, keyStorePassword.toCharArray());
				} finally {
					// The stream is closed even when load fails.
					in.close();
				}
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("This JRE does not contain the " +
						"necessary encyrption libraries", e);
			} catch (CertificateException e) {
				throw new RuntimeException("Specified keystore and password " +
						"are invalid", e);
			} catch (IOException e) {
				throw new RuntimeException("Specified keystore and password " +
						"are invalid", e);
			} catch (KeyStoreException e) {
				throw new RuntimeException("Could not create a default " +
						"keystore", e);
			}
		}

		/**
		 * @return The key store used to sign the jar.
		 */
		public File getKeystore() {
			return this.keyStoreFile;
		}

		/**
		 * @return The password used to access the key store.
		 */
		public String getKeystorePassword() {
			return this.keyStorePassword;
		}

		/**
		 * @return The alias used to sign the jar.
		 */
		public String getAlias() {
			return this.alias;
		}

		/**
		 * @return The url of the time stamp authority server, or null if no
		 *         authority was specified.
		 */
		public String getTsaUrl() {
			return this.tsaUrl;
		}

		/**
		 * Signs the specified jar and stores the resulting jar at the specified
		 * location.
		 * 
		 * @param unsignedJar
		 *            The unsigned jar file.
		 * @param signedJar
		 *            The location to store the signed jar.
		 * @throws Exception
		 *             If signing fails.
		 */
		public abstract void sign(File unsignedJar, File signedJar)
				throws Exception;
		
		public Certificate[] getCertificateChain() throws KeyStoreException {
			return keyStore.getCertificateChain(getAlias());
		}
	}

}
