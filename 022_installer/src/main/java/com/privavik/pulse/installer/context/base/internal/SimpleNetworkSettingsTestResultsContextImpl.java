/*
 * Records the outcome of testing a proxy configuration: the user name, password, server and port
 * that were tried, together with the numeric response code and an IStatus describing the response.
 * All values live in the shared context data under string keys. The getters cast them back; only
 * the two int values, the response code and the port, get a default of 0 when unset.
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsTestResultsContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SimpleNetworkSettingsTestResultsContextImpl extends TypedContext
        implements ISimpleNetworkSettingsTestResultsContext {

    private static final String USER_NAME = "user.name";
    private static final String PASSWORD = "password";
    private static final String PORT = "port";
    private static final String SERVER = "server";
    private static final String RESPONSE_CODE = "response.code";
    private static final String RESPONSE = "response";

    @Override
    public int getResponseCode() {
        // Returns 0 when no code has been stored, so a stored 0 cannot be told apart from an unset
        // result.
        Object portValue = data.getData(RESPONSE_CODE);
        if (portValue == null)
            return 0;

        return ((Integer) portValue).intValue();
    }

    @Override
    public void setResponseCode(int responseCode) {
        data.setData(RESPONSE_CODE, responseCode);
    }

    @Override
    public IStatus getResponse() {
        // Returns the stored status as it is; nothing here substitutes a value when setResponse
        // has not run.
        return (IStatus) data.getData(RESPONSE);
    }

    @Override
    public void setResponse(IStatus response) {
        data.setData(RESPONSE, response);
    }

    /**
     * Performs no checks and always reports OK.
     */
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    @Override
    public String getProxyUserName() {
        return (String) data.getData(USER_NAME);
    }

    @Override
    public void setProxyUserName(String userName) {
        data.setData(USER_NAME, userName);

    }

    @Override
    public String getProxyPassword() {
        return (String) data.getData(PASSWORD);
    }

    @Override
    public void setProxyPassword(String password) {
        data.setData(PASSWORD, password);
    }

    @Override
    public String getProxyServer() {
        return (String) data.getData(SERVER);
    }

    @Override
    public void setProxyServer(String server) {
        data.setData(SERVER, server);
    }

    @Override
    public int getProxyPort() {
        // Uses the same default of 0 as getResponseCode when no port has been set.
        Object portValue = data.getData(PORT);
        if (portValue == null)
            return 0;

        return ((Integer) portValue).intValue();
    }

    @Override
    public void setProxyPort(int port) {
        data.setData(PORT, port);
    }

}
