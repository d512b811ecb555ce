/*
 * Issues API tokens and later authenticates callers who present them. Issuing creates a random
 * token, returns it in plain form and calls `setTokenForUser` with MD5(token + SALT).
 * `setTokenForUser` stores a second salted MD5 that also covers the passphrase hash, keyed to
 * "user//on=date", in a properties file under the data directory. Both authenticate methods
 * recompute that same combined hash to find the entry and build a signed AuthenticationKey. For
 * this to work, the caller's token hash must be the hex MD5 of the plain token plus SALT, and an
 * entry must already have been saved.
 */
package com.privavik.pulse.server.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService.ErrorKind;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenResponse;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.ws.AuthenticatedAdminWebService;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.internal.Activator;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Service for the generation and management of server API tokens
 */
public class APITokenService
        extends
        AuthenticatedAdminWebService<APITokenRequest, APITokenResponse> {
    /**
     * Separates the user name from the creation date in each stored value; the API login reads the
     * user as the text before its first occurrence.
     */
    private static final String DATE_SEPARATOR = "//on=";
    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = -8397577356773574787L;
    /**
     * Relative to the data directory system property.
     */
    private static final String TOKENS_PATH = "system-config/private/apitokens";
    /**
     * Appended to every hashed input, both when tokens are stored and when they are looked up, so
     * the same value must be used on both sides.
     */
    private static final String SALT = "flavor-the-mix";

    /**
     * Constructor
     */
    public APITokenService() {
        super(APITokenRequest.class);
    }

    @Override
    protected ClientAuthorization getAuthorization(
            APITokenRequest request, AuthenticationKey authenticationKey) {
        return authenticationKey.isAuthorized(
                AuthenticationRestrictionType.AUTHORIZE_REQUEST_API_TOKEN,
                request);
    }

    @Override
    protected APITokenResponse invokeAuthenticated(APITokenRequest aRequest)
            throws Exception {
        APITokenResponse response = new APITokenResponse();
        // The plain token is returned only in this response; what gets stored is derived from its
        // salted hash.
        String token = generateToken();
        response.setToken(token);
        StringBuffer hashToken = new StringBuffer();
        hashToken.append(token).append(SALT);
        String tokenHash = BinarySignatureService
                .calculateHexedMD5(hashToken.toString().getBytes("UTF-8"));
        // The status of storing the token becomes the response status, so a storage error is
        // reported even though a token value was set.
        response.setStatus(setTokenForUser(aRequest.getAuthentication()
                .getUser(), tokenHash, aRequest.getPassphraseHash()));
        return response;
    }

    /**
     * Hex MD5 of 16 SecureRandom bytes, from which the first 12 hex characters are taken as three
     * groups of four, giving the form xxxx-xxxx-xxxx.
     */
    private String generateToken() {
        // derive the token from unpredictable random bytes
        byte[] partialData = new byte[16];
        new SecureRandom().nextBytes(partialData);
        String digest = BinarySignatureService
                .calculateHexedMD5(partialData);
        StringBuilder sb = new StringBuilder();
        sb.append(digest.substring(0, 4));
        sb.append("-");
        sb.append(digest.substring(4, 8));
        sb.append("-");
        sb.append(digest.substring(8, 12));
        return sb.toString();
    }

    /**
     * Synchronized so that two callers of this method do not interleave the load-modify-save of
     * the tokens file and lose an entry. An identical token and passphrase overwrite their earlier
     * entry; otherwise each call adds a new key, so one user may hold several tokens.
     */
    public static synchronized IStatus setTokenForUser(String user, String tokenHash,
            String passphraseHash) {
        File tokensFile = getTokensFile();
        if (tokensFile == null) {
            return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Unable to set token at this time");
        }
        try {
            SortedProperties tokens = getTokens(tokensFile);
            StringBuffer hash = new StringBuffer();
            hash.append(tokenHash).append(passphraseHash).append(SALT);
            String userTokenHash = BinarySignatureService
                    .calculateHexedMD5(hash.toString().getBytes("UTF-8"));
            StringBuffer userWithDate = new StringBuffer();
            // The date uses the default locale's SHORT format and is stored for information only;
            // no lookup here checks it.
            userWithDate.append(user).append(DATE_SEPARATOR).append(
                    DateFormat.getDateInstance(DateFormat.SHORT).format(
                            new Date()));
            tokens.put(userTokenHash, userWithDate.toString());
            // The parent directories may not exist before the first token is saved.
            tokensFile.getParentFile().mkdirs();
            tokens.save(tokensFile, null);
        } catch (Exception e) {
            return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    "Unable setup token at this time", e);
        }

        return Status.OK_STATUS;
    }

    public static AuthenticationKey authenticateAPIViaToken(String tokenHash,
            String passphraseHash) {
        File tokensFile = getTokensFile();
        if (tokensFile == null) {
            return null;
        }
        try {
            SortedProperties tokens = getTokens(tokensFile);
            StringBuffer hash = new StringBuffer();
            hash.append(tokenHash).append(passphraseHash).append(SALT);
            String userTokenHash = BinarySignatureService
                    .calculateHexedMD5(hash.toString().getBytes("UTF-8"));
            // A null value means the token and passphrase pair does not match any entry.
            String userWithDate = tokens.getProperty(userTokenHash);
            if (userWithDate != null) {
                // A stored value without the separator makes indexOf return -1, so substring
                // throws; the exception is caught below and the method returns null.
                String user = userWithDate.substring(0, userWithDate
                        .indexOf(DATE_SEPARATOR));
                AuthenticationKey key = new AuthenticationKey();
                key.setLoggedInAt(System.currentTimeMillis());
                List<AuthenticationRestriction> restrictions = new ArrayList<AuthenticationRestriction>();

                AuthenticationRestriction restriction;
                // Every token-authenticated key gets these five fixed restrictions, with
                // AUTHORIZE_API_USAGE among them.
                restriction = new AuthenticationRestriction(
                        AuthenticationRestrictionType.AUTHORIZE_API_USAGE);
                restrictions.add(restriction);
                restriction = new AuthenticationRestriction(
                        AuthenticationRestrictionType.AUTHORIZE_EVENTS_RECEIVE);
                restrictions.add(restriction);
                restriction = new AuthenticationRestriction(
                        AuthenticationRestrictionType.AUTHORIZE_FILE_UPLOAD);
                restrictions.add(restriction);
                restriction = new AuthenticationRestriction(
                        AuthenticationRestrictionType.AUTHORIZE_PACK_INSTALL);
                restrictions.add(restriction);
                restriction = new AuthenticationRestriction(
                        AuthenticationRestrictionType.AUTHORIZE_PACK_UNINSTALL);
                restrictions.add(restriction);

                // for each pack build license, add the packs ids to the
                // restrictions
                Set<License> packBuildLicenses = (Set<License>) (Set) LicensesServices
                        .getInstance().getFilteredLicenses(
                                "pack.build", "true");
                // Expired licenses add nothing. Each comma-separated entry of
                // "authorized.pack.ids" becomes one AUTHORIZE_PACK_BUILD restriction, taken
                // exactly as split; for example "a,b" gives restrictions for a and b.
                for (License packBuild : packBuildLicenses) {
                    if (!packBuild.isExpired()) {
                        String authorizedPackIds = packBuild
                                .getParameter("authorized.pack.ids");
                        if (authorizedPackIds != null) {
                            for (String authorizedPackId : authorizedPackIds
                                    .split(",")) {
                                restrictions
                                        .add(new AuthenticationRestriction(
                                                AuthenticationRestrictionType.AUTHORIZE_PACK_BUILD,
                                                authorizedPackId));
                            }
                        }

                    }
                }

                key.setRestrictions(restrictions);
                key.setUser(user);
                // Signed after the user and restrictions are set, so the signature covers the
                // final contents of the key.
                AuthenticationService.getInstance().sign(key);
                return key;
            }
        } catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING,
                    "Unable to retrieve tokens file", e);
        }
        return null;
    }

    /**
     * Uses the same lookup as `authenticateAPIViaToken`, but the key's user comes from the `user`
     * argument, not from the stored entry. Only the file upload and signing service restrictions
     * are granted.
     */
    public static AuthenticationKey authenticateSignerViaToken(
            String tokenHash, String passphraseHash, String user) {
        File tokensFile = getTokensFile();
        if (tokensFile == null) {
            return null;
        }
        try {
            SortedProperties tokens = getTokens(tokensFile);
            StringBuffer hash = new StringBuffer();
            hash.append(tokenHash).append(passphraseHash).append(SALT);
            String userTokenHash = BinarySignatureService
                    .calculateHexedMD5(hash.toString().getBytes("UTF-8"));
            String userWithDate = tokens.getProperty(userTokenHash);
            if (userWithDate != null) {
                AuthenticationKey key = new AuthenticationKey();
                key.setLoggedInAt(System.currentTimeMillis());
                List<AuthenticationRestriction> restrictions = new ArrayList<AuthenticationRestriction>();

                AuthenticationRestriction restriction;
                restriction = new AuthenticationRestriction(
                        AuthenticationRestrictionType.AUTHORIZE_FILE_UPLOAD);
                restrictions.add(restriction);
                restriction = new AuthenticationRestriction(
                        AuthenticationRestrictionType.AUTHORIZE_SIGNING_SERVICE);
                restrictions.add(restriction);
                key.setRestrictions(restrictions);
                key.setUser(user);
                AuthenticationService.getInstance().sign(key);
                return key;
            }
        } catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING,
                    "Unable to retrieve tokens file", e);
        }
        return null;
    }

    /**
     * A missing file yields empty properties, so lookups return null and the first saved token
     * creates the file. A read failure is reported to the error service, and whatever was loaded
     * up to that point is returned.
     */
    private static SortedProperties getTokens(File aTokensFile) {
        SortedProperties tokens = new SortedProperties();
        if (aTokensFile != null && aTokensFile.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(
                        aTokensFile));
                try {
                    tokens.load(is);
                } finally {
                    // Closed in a finally block so the file handle is released even when parsing
                    // fails.
                    is.close();
                }
            } catch (IOException e) {
                DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0,
                        "Unable to load pTokens", e, ErrorKind.IO);
            }
        }
        return tokens;
    }

    /**
     * Returns null when the data directory property is unset; `setTokenForUser` turns that into an
     * error status, and both authenticate methods return null.
     */
    private static File getTokensFile() {
        String dataDir = System
                .getProperty("com.privavik.pulse.server.delivery.data.dir");
        if (dataDir == null) {
            DeliveryLog.io().log(Level.WARNING,
                    "com.privavik.pulse.server.delivery.data.dir must be correctly configured.");
            return null;
        }

        return new File(dataDir, TOKENS_PATH);
    }
}
