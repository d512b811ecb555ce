package com.privavik.pulse.server.delivery.ws.optimizer;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;
import org.eclipse.osgi.baseadaptor.bundlefile.DirBundleFile;
import org.eclipse.osgi.baseadaptor.bundlefile.ZipBundleFile;
import org.eclipse.osgi.internal.signedcontent.SignedBundleFile;
import org.eclipse.osgi.internal.signedcontent.SignedContentFile;
import org.eclipse.osgi.internal.signedcontent.SignedContentImpl;
import org.eclipse.osgi.internal.signedcontent.SignedContentMessages;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.eclipse.osgi.util.NLS;

public class SafeSignedContentFactory {

    static final int VERIFY_CERTIFICATE = 1;
    static final int VERIFY_TRUST = 2;
    static final int VERIFY_RUNTIME = 4;
    static final int VERIFY_AUTHORITY = 8;
    /**
     * All four bits together: 1 | 2 | 4 | 8 = 15.
     */
    static final int VERIFY_ALL = (VERIFY_CERTIFICATE | VERIFY_TRUST | VERIFY_RUNTIME | VERIFY_AUTHORITY);

    private static final SafeSignedContentFactory instance = new SafeSignedContentFactory();

    private SafeSignedContentFactory() {

    }

    public static SafeSignedContentFactory getInstance() {
        return instance;
    }

    public SafeSignedContentFile getSignedContent(File content)
            throws IOException, InvalidKeyException, SignatureException,
            CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException {

        if (content == null) {
            throw new IllegalArgumentException("null content");
        }

        BundleFile bundleFile;
        // A directory is read as an exploded bundle; anything else is opened as a zip.
        if (content.isDirectory()) {
            bundleFile = new DirBundleFile(content, false);
        } else {
            bundleFile = new ZipBundleFile(content, null);
        }

        // Every failure in this block, including the rewrapped exceptions below, reaches the
        // caller as an IOException whose cause is the original.
        try {
            // The SignedBundleFile constructor is not accessible, so it is called through
            // reflection with no prior content and all verify flags.
            SignedBundleFile result = newSignedBundleFile(null, VERIFY_ALL);

            // Setting the bundle file triggers verification. Each checked failure is rewrapped
            // with a message naming the content file.
            try {
                setBundleFile(result, bundleFile);
            } catch (InvalidKeyException e) {
                throw (InvalidKeyException) new InvalidKeyException(
                        NLS.bind(SignedContentMessages.Factory_SignedContent_Error,
                                content)).initCause(e);
            } catch (SignatureException e) {
                throw (SignatureException) new SignatureException(
                        NLS.bind(SignedContentMessages.Factory_SignedContent_Error,
                                content)).initCause(e);
            } catch (CertificateException e) {
                throw (CertificateException) new CertificateException(
                        NLS.bind(SignedContentMessages.Factory_SignedContent_Error,
                                content)).initCause(e);
            } catch (NoSuchAlgorithmException e) {
                throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(
                        NLS.bind(SignedContentMessages.Factory_SignedContent_Error,
                                content)).initCause(e);
            } catch (NoSuchProviderException e) {
                throw (NoSuchProviderException) new NoSuchProviderException(
                        NLS.bind(SignedContentMessages.Factory_SignedContent_Error,
                                content)).initCause(e);
            }

            return new SafeSignedContentFile(result);

        } catch (Throwable t) {
            IOException safeException = new IOException(
                    "unable to get sigend content for "
                            + content.getAbsolutePath());
            safeException.initCause(t);
            throw safeException;
        }
    }

    private SignedContentFactory getService() {
        return (SignedContentFactory) P2Provider
                .service(SignedContentFactory.class);
    }

    /**
     * Reflective call to a non-public method. InvocationTargetException is unwrapped so callers
     * see the method's own exception.
     */
    protected static SignedContentImpl getSignedContent(
            SignedBundleFile bundleFile) throws Throwable {
        Method getMethod = SignedBundleFile.class
                .getDeclaredMethod("getSignedContent");
        getMethod.setAccessible(true);
        try {
            return (SignedContentImpl) getMethod.invoke(bundleFile);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
    }

    protected static SignedBundleFile newSignedBundleFile(
            SignedContentImpl newSignedContent, int verifyOptions)
            throws Throwable {

        Constructor newInstance = SignedBundleFile.class.getDeclaredConstructor(
                SignedContentImpl.class, int.class);
        newInstance.setAccessible(true);
        try {
            return (SignedBundleFile) newInstance.newInstance(newSignedContent,
                    verifyOptions);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
    }

    protected static void setBundleFile(SignedBundleFile result,
            BundleFile bundleFile) throws Throwable {

        Method getMethod = SignedBundleFile.class.getDeclaredMethod(
                "setBundleFile", BundleFile.class);
        getMethod.setAccessible(true);
        try {
            getMethod.invoke(result, bundleFile);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
    }

    /**
     * Holds the SignedBundleFile so that close releases it; a second close does nothing.
     */
    public static class SafeSignedContentFile extends SignedContentFile {

        private SignedBundleFile result;

        public SafeSignedContentFile(SignedBundleFile result) throws Throwable {
            // Signed content is read from the bundle file before it is stored for close.
            super(SafeSignedContentFactory.getSignedContent(result));
            this.result = result;
        }

        public void close() throws IOException {
            if (result != null) {
                result.close();
                result = null;
            }
        }

    }

}
