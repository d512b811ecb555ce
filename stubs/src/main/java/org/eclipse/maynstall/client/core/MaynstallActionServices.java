// Stand-in for the Maynstall HTTP client library's MaynstallActionServices (org.eclipse.maynstall.client.core),
// which no registry serves; written from its callers in this code base.
package org.eclipse.maynstall.client.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the client that requests use by default and the session values that every action
 * request carries to the server.
 */
public class MaynstallActionServices {

    private static final MaynstallActionServices instance = new MaynstallActionServices();

    private volatile MaynstallClient client;

    private final Map<String, String> session = new ConcurrentHashMap<String, String>();

    public static MaynstallActionServices getInstance() {
        return instance;
    }

    public MaynstallClient getMaynstallClient() {
        return client;
    }

    public void setMaynstallClient(MaynstallClient client) {
        this.client = client;
    }

    public Map<String, String> getSession() {
        return session;
    }
}
