/*
 * Wraps the framework's SignedContentFactory service behind one shared instance, looking the
 * service up through P2Provider on each call. File content is passed to the service and the result
 * wrapped in SafeSignedContentFile, with every failure rethrown as an IOException. Bundle content
 * goes straight to the service. The wrapper forwards each query to the held result until it is
 * closed.
 */
package com.privavik.pulse2.tools.site;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

import org.eclipse.osgi.signedcontent.SignedContent;
import org.eclipse.osgi.signedcontent.SignedContentEntry;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.eclipse.osgi.signedcontent.SignerInfo;
import org.osgi.framework.Bundle;

/**
 * Builds signed content for a file or directory, and for bundles, through the framework's
 * registered SignedContentFactory service.
 */
public class SafeSignedContentFactory implements SignedContentFactory {

    /**
     * Bit flags that can be combined with OR. VERIFY_ALL sets all four: 1 | 2 | 4 | 8 = 15.
     */
    static final int VERIFY_CERTIFICATE = 1;
    static final int VERIFY_TRUST = 2;
    static final int VERIFY_RUNTIME = 4;
    static final int VERIFY_AUTHORITY = 8;

    static final int VERIFY_ALL = VERIFY_CERTIFICATE | VERIFY_TRUST
            | VERIFY_RUNTIME | VERIFY_AUTHORITY;

    /**
     * Created eagerly when the class loads. The private constructor leaves getInstance as the only
     * way to obtain it.
     */
    private static final SafeSignedContentFactory instance = new SafeSignedContentFactory();
    
    private SafeSignedContentFactory() {
    }
    
    public static SafeSignedContentFactory getInstance() {
        return instance;
    }
    
    @SuppressWarnings("resource")
    public SignedContent getSignedContent(File content) throws IOException,
            InvalidKeyException, SignatureException, CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // The null check sits before the try, so it reaches the caller as an
        // IllegalArgumentException rather than wrapped in an IOException.
        if (content == null)
            throw new IllegalArgumentException("null content"); //$NON-NLS-1$

        // The framework's factory reads a directory as an exploded bundle and anything else as a
        // zip, and verifies the content as it reads it.
        try {
            return new SafeSignedContentFile(getService().getSignedContent(content));
        } catch (Throwable t) {
            // Every failure reaches the caller as an IOException with the original as its cause.
            IOException exc = new IOException("unable to get sigend content for " + content.getAbsolutePath());
            exc.initCause(t);
            throw exc;
        }
    }

    /**
     * No service reference is cached, so each call sees whatever service P2Provider returns at
     * that moment.
     */
    private SignedContentFactory getService() {
        return P2Provider
                .service(SignedContentFactory.class);
    }

    public SignedContent getSignedContent(Bundle bundle) throws IOException,
            InvalidKeyException, SignatureException, CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // Unlike the File variant, the service result is returned unwrapped and its exceptions
        // propagate as thrown.
        return getService().getSignedContent(bundle);
    }

    /**
     * Holds the signed content read from the file; close releases it and a second close does
     * nothing.
     */
    public static class SafeSignedContentFile implements SignedContent {

        /**
         * Set to null by close. Any query after close dereferences null and throws
         * NullPointerException, so queries are valid only before close.
         */
        private SignedContent result;

        public SafeSignedContentFile(SignedContent result) {
            this.result = result;
        }

        public SignedContentEntry[] getSignedEntries() {
            // Each query below forwards to the held result unchanged.
            return result.getSignedEntries();
        }

        public SignedContentEntry getSignedEntry(String name) {
            return result.getSignedEntry(name);
        }

        public SignerInfo[] getSignerInfos() {
            return result.getSignerInfos();
        }

        public boolean isSigned() {
            return result.isSigned();
        }

        public Date getSigningTime(SignerInfo signerInfo) {
            return result.getSigningTime(signerInfo);
        }

        public SignerInfo getTSASignerInfo(SignerInfo signerInfo) {
            return result.getTSASignerInfo(signerInfo);
        }

        public void checkValidity(SignerInfo signerInfo)
                throws CertificateExpiredException, CertificateNotYetValidException {
            result.checkValidity(signerInfo);
        }

        public void close() throws IOException {
            result = null;
        }
    }
}
