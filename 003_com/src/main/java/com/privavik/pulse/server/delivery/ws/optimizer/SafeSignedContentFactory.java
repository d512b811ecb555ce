/*
 * Opens signed content through the framework's SignedContentFactory service, looked up through
 * P2Provider on each call, and returns it wrapped in SafeSignedContentFile. A null file is
 * rejected with IllegalArgumentException before the lookup. Because the lookup happens inside the
 * try, a failure to obtain the service is wrapped the same way as a read failure. The wrapper
 * forwards each SignedContent method to the held result until close drops it.
 */
package com.privavik.pulse.server.delivery.ws.optimizer;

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

public class SafeSignedContentFactory {

    /**
     * Bit flags meant to be combined with OR; VERIFY_ALL is 1|2|4|8, which is 15.
     */
    static final int VERIFY_CERTIFICATE = 1;
    static final int VERIFY_TRUST = 2;
    static final int VERIFY_RUNTIME = 4;
    static final int VERIFY_AUTHORITY = 8;
    static final int VERIFY_ALL = (VERIFY_CERTIFICATE | VERIFY_TRUST | VERIFY_RUNTIME | VERIFY_AUTHORITY);

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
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

        // The framework's factory reads a directory as an exploded bundle and anything else as a
        // zip, and verifies the content as it reads it. Every failure reaches the caller as an
        // IOException whose cause is the original.
        try {
            return new SafeSignedContentFile(getService().getSignedContent(content));
        } catch (Throwable t) {
            IOException safeException = new IOException(
                    "unable to get sigend content for "
                            + content.getAbsolutePath());
            safeException.initCause(t);
            throw safeException;
        }
    }

    private SignedContentFactory getService() {
        return P2Provider
                .service(SignedContentFactory.class);
    }

    /**
     * Holds the signed content read from the file; close releases it and a second close does
     * nothing.
     */
    public static class SafeSignedContentFile implements SignedContent {

        /**
         * Set to null by close; any delegating method called after that dereferences null and
         * throws NullPointerException.
         */
        private SignedContent result;

        public SafeSignedContentFile(SignedContent result) {
            this.result = result;
        }

        public SignedContentEntry[] getSignedEntries() {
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

        /**
         * Drops only this reference; nothing is called on the wrapped SignedContent.
         */
        public void close() throws IOException {
            result = null;
        }

    }

}
