package com.privavik.pulse2.tools.site;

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
import org.eclipse.osgi.signedcontent.SignedContent;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;

/**
 * Builds signed content for a file or directory through SignedBundleFile's non-public members,
 * reached by reflection. Bundle lookups go to the framework's registered service instead.
 */
public class SafeSignedContentFactory implements SignedContentFactory {

    static final int VERIFY_CERTIFICATE = 1;
    static final int VERIFY_TRUST = 2;
    static final int VERIFY_RUNTIME = 4;
    static final int VERIFY_AUTHORITY = 8;

    /**
     * The bits 1, 2, 4 and 8 combined, so VERIFY_ALL is 15.
     */
    static final int VERIFY_ALL = VERIFY_CERTIFICATE | VERIFY_TRUST
            | VERIFY_RUNTIME | VERIFY_AUTHORITY;

    private static final SafeSignedContentFactory instance = new SafeSignedContentFactory();
    
    private SafeSignedContentFactory() {
    }
    
    public static SafeSignedContentFactory getInstance() {
        return instance;
    }
    
    /**
     * Directories are read as folders and anything else as a zip. Null content gives
     * IllegalArgumentException.
     */
    @SuppressWarnings("resource")
    public SignedContent getSignedContent(File content) throws IOException,
            InvalidKeyException, SignatureException, CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException {
        if (content == null)
            throw new IllegalArgumentException("null content"); //$NON-NLS-1$

        BundleFile result = null;
        if (content.isDirectory()) {
            result = new DirBundleFile(content, false);
        } else {
            result = new ZipBundleFile(content, null);
        }
        
        try {
            // Created with null signed content and every verification flag; setBundleFile then
            // reads the signature data of result.
            SignedBundleFile signedBundleFile = newSignedBundleFile(null, VERIFY_ALL);
            try {
                setBundleFile(signedBundleFile, result);
            } catch (InvalidKeyException e) {
                throw (InvalidKeyException) new InvalidKeyException(NLS.bind(
                        SignedContentMessages.Factory_SignedContent_Error,
                        content)).initCause(e);
            } catch (SignatureException e) {
                throw (SignatureException) new SignatureException(NLS.bind(
                        SignedContentMessages.Factory_SignedContent_Error,
                        content)).initCause(e);
            } catch (CertificateException e) {
                throw (CertificateException) new CertificateException(NLS.bind(
                        SignedContentMessages.Factory_SignedContent_Error,
                        content)).initCause(e);
            } catch (NoSuchAlgorithmException e) {
                throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(
                        NLS.bind(
                                SignedContentMessages.Factory_SignedContent_Error,
                                content)).initCause(e);
            } catch (NoSuchProviderException e) {
                throw (NoSuchProviderException) new NoSuchProviderException(
                        NLS.bind(
                                SignedContentMessages.Factory_SignedContent_Error,
                                content)).initCause(e);
            }
            return new SafeSignedContentFile(signedBundleFile);
        } catch (Throwable t) {
            // Every failure in the try block, including the rewrapped ones above and reflection
            // errors, reaches the caller as an IOException with the original as its cause.
            IOException exc = new IOException("unable to get sigend content for " + content.getAbsolutePath());
            exc.initCause(t);
            throw exc;
        }
    }

    /**
     * The framework's own factory, looked up on each call.
     */
    private SignedContentFactory getService() {
        return (SignedContentFactory) P2Provider
                .service(SignedContentFactory.class);
    }

    public SignedContent getSignedContent(Bundle bundle) throws IOException,
            InvalidKeyException, SignatureException, CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException {
        return getService().getSignedContent(bundle);
    }

    /**
     * Wraps the content read from the signed bundle file and keeps that file so close can release
     * it.
     */
    public static class SafeSignedContentFile extends SignedContentFile {

        private SignedBundleFile result;

        public SafeSignedContentFile(SignedBundleFile result)
                throws Throwable {
            super(SafeSignedContentFactory.getSignedContent(result));
            this.result = result;
        }

        /**
         * Closes the bundle file once; later calls do nothing.
         */
        public void close() throws IOException {
            if (result != null) {
                result.close();
                result = null;
            }
        }
    }

    // calls the non-public SignedBundleFile.getSignedContent() via reflection
    protected static SignedContentImpl getSignedContent(SignedBundleFile file)
            throws Throwable {
        // Looked up by name with no parameters; if the method is absent, NoSuchMethodException is
        // thrown.
        Method getSignedContentMethod = SignedBundleFile.class
                .getDeclaredMethod("getSignedContent");
        getSignedContentMethod.setAccessible(true);
        {
            try {
                return (SignedContentImpl) getSignedContentMethod
                        .invoke(file);
            } catch (InvocationTargetException e) {
                // Unwrapped so callers see the exception the target method threw, not the
                // reflection wrapper.
                throw e.getTargetException();
            }
        }
    }

    // calls the non-public SignedBundleFile constructor via reflection
    protected static SignedBundleFile newSignedBundleFile(
            SignedContentImpl signedContent, int options) throws Throwable {
        // Requires exactly the (SignedContentImpl, int) constructor, otherwise
        // NoSuchMethodException is thrown.
        Constructor<?> constructor = SignedBundleFile.class
                .getDeclaredConstructor(new Class[] { SignedContentImpl.class,
                        int.class });
        constructor.setAccessible(true);
        try {
            return (SignedBundleFile) constructor
                    .newInstance(new Object[] { signedContent,
                            Integer.valueOf(options) });
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    // calls the non-public SignedBundleFile.setBundleFile(BundleFile) via reflection
    protected static void setBundleFile(SignedBundleFile signedBundleFile,
            BundleFile result) throws Throwable {
        Method setBundleFileMethod = SignedBundleFile.class
                .getDeclaredMethod("setBundleFile",
                        new Class[] { BundleFile.class });
        setBundleFileMethod.setAccessible(true);
        try {
            setBundleFileMethod.invoke(signedBundleFile,
                    new Object[] { result });
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
