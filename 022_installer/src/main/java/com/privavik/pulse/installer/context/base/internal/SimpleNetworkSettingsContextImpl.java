/*
 * Holds the proxy settings used for the installer's network access in the shared context data:
 * user name, password, server, port and two flags. One flag says whether to use the system's proxy
 * settings, the other whether to prepopulate the proxy request. Each getter reads its key back and
 * casts it. The port and both flags fall back to a default when nothing has been stored, so those
 * getters can be called before any setter.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SimpleNetworkSettingsContextImpl extends TypedContext implements
        ISimpleNetworkSettingsContext {

    private static final String USER_NAME = "user.name";
    private static final String PASSWORD = "password";
    private static final String PORT = "port";
    private static final String SERVER = "server";
    private static final String SYSTEM_SETTINGS = "system.settings";
    private static final String POPULATING_PROXY = "prepopulating.proxy";

    /**
     * Performs no checks and always reports OK.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public String getProxyUserName() {
        return (String) data.getData(USER_NAME);
    }

    public void setProxyUserName(String userName) {
        data.setData(USER_NAME, userName);

    }

    public String getProxyPassword() {
        return (String) data.getData(PASSWORD);
    }

    public void setProxyPassword(String password) {
        data.setData(PASSWORD, password);
    }

    public String getProxyServer() {
        return (String) data.getData(SERVER);
    }

    public void setProxyServer(String server) {
        data.setData(SERVER, server);
    }

    /**
     * Returns 0 when no port was ever set. The setter stores the int autoboxed as an Integer,
     * which this cast relies on.
     */
    public int getProxyPort() {
        Object portValue = data.getData(PORT);
        if (portValue == null)
            return 0;

        return ((Integer) portValue).intValue();
    }

    public void setProxyPort(int port) {
        data.setData(PORT, port);
    }

    /**
     * Returns false until setUsingSystemSettings has stored a value.
     */
    public boolean isUsingSystemSettings() {
        Object portValue = data.getData(SYSTEM_SETTINGS);
        if (portValue == null)
            return false;

        return ((Boolean) portValue).booleanValue();
    }

    public void setUsingSystemSettings(boolean usingSystemSettings) {
        data.setData(SYSTEM_SETTINGS, usingSystemSettings);
    }

    @Override
    public void setPrepopulatingProxyRequest(boolean prepopulatingProxyRequest) {
        data.setData(POPULATING_PROXY, new Boolean(prepopulatingProxyRequest));
    }

    @Override
    public boolean isPrepopulatingProxyRequest() {
        // An unset value means false, as with the system settings flag.
        Boolean val = (Boolean) data.getData(POPULATING_PROXY);
        if (val == null)
            return false;
        return val.booleanValue();
    }

}
