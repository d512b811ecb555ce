/*
 * Keeps the authentication request callback in the shared context data and gives p2 a UIServices
 * object that reads it back from here. Because the service holds this context and not a callback,
 * it uses whichever callback was set last, even one set after registration. It can also discard
 * stored repository credentials for a location when secure storage cannot read them.
 */
package com.privavik.pulse.installer.processor.online.authentication.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.processor.online.authentication.IAuthCallbackContext;
import com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

@SuppressWarnings("restriction")
public class AuthCallbackContextImpl extends TypedContext implements IAuthCallbackContext {

    private static final String CALLBACK = "callback";

    @Override
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    @Override
    public void setAuthCallback(IAuthenticationRequestCallback callback) {
        data.setData(CALLBACK, callback);
    }

    @Override
    public IAuthenticationRequestCallback getAuthCallback() {
        return (IAuthenticationRequestCallback) data.getData(CALLBACK);
    }

    @Override
    public void registerUIServices(IProvisioningAgent provisioningAgent) {
        provisioningAgent.registerService(UIServices.class.getName(), new AuthCallbackUIServcies(this));
    }

    public void prepareForPotentialAuthorization(String location) {
        if (location == null) {
            return;
        }
        try {
            // The location is URL-encoded so characters such as '/' become escapes and do not
            // split it into further node levels below the p2 repository node.
            location = URLEncoder.encode(location, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            InstallLog.download()
                    .log(Level.SEVERE, "Could not prepare " + location + " for potential authorization request", e);
            return;
        }
        ISecurePreferences secState = SecurePreferencesFactory.getDefault();
        String nodePath = "org.eclipse.equinox.p2.repository/" + location;
        if (!secState.nodeExists(nodePath)) {
            return;
        }
        ISecurePreferences nodeState = secState.node(nodePath);
        try {
            // This read only probes whether the stored values can be decrypted; the value is
            // unused, and a failure clears the whole node so no unreadable entries remain.
            nodeState.get("username", null);
        } catch (StorageException e) {
            // stored credentials cannot be read: drop them
            nodeState.clear();
        }
    }

}
