/*
 * Answers p2's user-interface requests without a dialog: credential requests go to whatever
 * callback the linked context holds at call time, and certificate questions are answered
 * automatically.
 */
package com.privavik.pulse.installer.processor.online.authentication.internal;

import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.equinox.p2.core.UIServices;

public class AuthCallbackUIServcies extends UIServices {

    private final AuthCallbackContextImpl authCallbackContext;

    public AuthCallbackUIServcies(AuthCallbackContextImpl authCallbackContext) {
        this.authCallbackContext = authCallbackContext;
    }

    @Override
    public AuthenticationInfo getUsernamePassword(String location) {
        IAuthenticationRequestCallback callback = authCallbackContext.getAuthCallback();
        // With no callback set, the failure is logged with an exception for its stack trace and
        // null is returned instead of credentials.
        if (callback == null) {
            InstallLog.sequence().log(Level.SEVERE, "No authentication request callback registered at this time",
                    new IllegalStateException());
            return null;
        }
        return callback.getUsernamePassword(location);
    }

    @Override
    public AuthenticationInfo getUsernamePassword(String location, AuthenticationInfo previousInfo) {
        IAuthenticationRequestCallback callback = authCallbackContext.getAuthCallback();
        if (callback == null) {
            InstallLog.sequence().log(Level.SEVERE, "No authentication request callback registered at this time",
                    new IllegalStateException());
            return null;
        }
        return callback.getUsernamePassword(location, previousInfo);
    }

    @Override
    public TrustInfo getTrustInfo(Certificate[][] untrustedChain, String[] unsignedDetail) {
        // Certificates from all chains are merged into one set, so one shared by two chains
        // appears once; a null chain array yields an empty result.
        Set<Certificate> set = new HashSet<Certificate>();
        if (untrustedChain != null) {
            for (Certificate[] certArray : untrustedChain) {
                set.addAll(Arrays.asList(certArray));
            }
        }
        Certificate[] trustedChain = set.toArray(new Certificate[set.size()]);
        // Every collected certificate is returned as accepted, the decision is not marked for
        // saving, and unsigned content is accepted.
        return new TrustInfo(trustedChain, false, true);
    }

}
