/*
 * Reads the properties entry named activation.txt out of a signed JAR archive whose bytes on disk
 * are XORed with 43, and throws unless each checked entry is signed by a certificate carrying the
 * embedded RSA public key. readSecurely decodes the key and wraps the file stream in
 * XORInputStream, so JarInputStream sees plain archive bytes. It then loads or drains each entry
 * and afterwards calls verifyMatchesOurCert on the entries it checks. Verification has to follow
 * reading, because a JarEntry's certificates are only available once its data has been consumed.
 */
package com.privavik.subscriptionmgmt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.codec.binary.Hex;

public class SecureActivationReader {

    /**
     * Hex text of an X.509 SubjectPublicKeyInfo encoding, which readSecurely turns into an RSA
     * PublicKey through KeyFactory.
     */
    private static final String privavikPublicKeyHex = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100b731ce4f1b036e120cd44d61178e7ffb47e6875a0ab007000f8d7502aa0c52982bdb0b588caf434dff38a7d85d4f51bb73d8bd9fbcde11908fb1095d860afa3a681fd0dd6eb39e858dd43c3d2bad5641464fb1fa595b7682ac490b0d88d8ebc11f7569cafef2d817a9fe0cc43b556571adfb6106fd827d2a56179daa223ed7b5f53ebb34111bd52a15d5adafa6ed547d65685a7ed26495a89d8afe4a5c3cfa8961f58aa0994e64048c02ab22ac6a5e53e5895eccc5a9a5c969bce15cee275fcaab1e62be6ba9770c0cf2cfb723e7ff6da3b428e7210cfca19eeba19d4254bf30f13653d328816788ada1c555be469f9c70211943375a576b0841bccb066904790203010001";
    
    
    /**
     * Undoes the file's byte masking by XORing every byte read with 43; XOR is its own inverse, so
     * for example a stored 0x7B reads back as 0x50.
     */
    private static class XORInputStream extends FilterInputStream {

        XORInputStream(InputStream in) {
            super(in);
        }
        
        @Override
        public int read() throws IOException {
            // The end-of-stream value -1 passes through unchanged; only real bytes in 0..255 are
            // unmasked, and the result stays within 0..255.
            int i = in.read();
            if (i>=0)
                i = i ^ 43;
            return i;
        }
        
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Only the count bytes actually filled, starting at off, are unmasked; a count of 0 or
            // -1 leaves the buffer untouched.
            int count = in.read(b, off, len);
            if (count>0)
                for (int i = 0; i< count; i++) {
                    b[i+off] = (byte) (b[i+off] ^ 43);
                }
            return count;
        }
    }
    
    /**
     * Not instantiable; all use goes through readSecurely.
     */
    private SecureActivationReader() { }
    
    /**
     * Returns an empty Properties if no activation.txt entry is present. Throws on a bad key or an
     * unreadable archive, and throws SecurityException when an entry fails verification.
     */
    public static Properties readSecurely(File activationDataFile) throws Exception {
        byte[] alicePubKeyEnc = Hex.decodeHex(privavikPublicKeyHex.toCharArray());

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(alicePubKeyEnc);
        KeyFactory keyFact = KeyFactory.getInstance("RSA");
        PublicKey alicePubKey = keyFact.generatePublic(x509KeySpec);
        
        // The true argument makes JarInputStream check entry signatures against the manifest as
        // the entries are read.
        JarInputStream jarIn = new JarInputStream(new XORInputStream(new FileInputStream(activationDataFile)), true);
        JarEntry entry;
        Properties activationData = new Properties();
        byte[] buf = new byte[2048];
        while ((entry = jarIn.getNextJarEntry())!=null)
        {
            boolean verify = true;
            // META-INF holds the manifest and signature files, which are not signed themselves,
            // and directories carry no data, so neither kind of entry is verified.
            if ( entry.getName().startsWith( "META-INF/" ) || entry.isDirectory() )
            {
                verify = false;
            }

            if (verify)
            {
                // must actual read entry before certificates are available
                if ("activation.txt".equals(entry.getName()))
                    activationData.load(jarIn);
            }
            else
            {
                // Drains the entry so the stream moves past it; the data is discarded.
                while( jarIn.read( buf ) > 0 )
                {
                    continue;
                }
            }
            
            if (verify)
                verifyMatchesOurCert(entry, alicePubKey);
        }
        
        return activationData;
    }

    /**
     *  Verifies that the entry matches one of the allowed certificates
     */
    private static void verifyMatchesOurCert(JarEntry j, PublicKey privavikPublicKey)
    {
        // Uses the entry's certificates first; if there are none, it gathers the certificate path
        // of every code signer into one flat array.
        Certificate[] certificates = j.getCertificates();
        if (certificates == null || certificates.length == 0)
        {
            CodeSigner[] signers = j.getCodeSigners();
            if (signers != null)
            {
                List<Certificate> allCerts = new ArrayList<Certificate>();
                for (CodeSigner signer : signers)
                {
                    @SuppressWarnings( "unchecked" )
                    List<Certificate> certs = (List<Certificate>)signer.getSignerCertPath().getCertificates();
                    if (certs != null)
                        allCerts.addAll(certs);
                }

                certificates = allCerts.toArray(new Certificate[allCerts.size()]);
            }
        }

        if (certificates == null || certificates.length == 0)
            throw new SecurityException("Entry [" + j.getName() + "] must have at least one certificate");

        // Passes as soon as any certificate's public key equals the embedded key; its position in
        // the chain does not matter.
        for (Certificate allowed : certificates)
        {
            if (allowed.getPublicKey().equals(privavikPublicKey))
                return;
        }

        throw new SecurityException("Entry [" + j.getName() + "] must have a valid certificate");
    }
}
