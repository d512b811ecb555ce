package com.privavik.intellij.runtime.internal;

import com.intellij.openapi.util.SystemInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This service provides the system id, host name, IP address and user name of the client.
 */
public class SystemIDService {

    /**
     * Created on first call to getInstance and reused afterwards.
     */
    private static SystemIDService INSTANCE;

    private static final String SYSPROP_USER_HOME = "user.home";
    private static final String SYSPROP_USER_NAME = "user.name"; //$NON-NLS-1$

    private static final String OVERRIDE_USER_HOME_PROP = "com.privavik.override.user.home";
    private static final String WINDOWS_USER_PROFILE_ENV_VAR = "USERPROFILE";

    private static final String SYSTEM_ID_PROP = "sdc.system.id";
    private static final char[] SYSTEM_ID_CHARS = { 'a', 'b', 'c', 'd', 'e', 'f', 'A', 'B', 'C', 'D', 'E', 'F', '0',
            '1', '2', '3', '4', '5', '6', '7', '8', '9' };

    private String systemID;
    private String clientIP;
    private String host;
    private String username;

    public static SystemIDService getInstance() {
        if (INSTANCE == null)
            INSTANCE = new SystemIDService();
        return INSTANCE;
    }

    private SystemIDService() {
    }

    /**
     * Each getter computes its value once and caches it. A null result is not cached, so a failed
     * lookup is retried on the next call.
     */
    public String getHost() {
        if (host == null)
            host = getHostNameForSystem();
        return host;
    }

    public String getUsername() {
        if (username == null)
            username = getUserNameForSystem();
        return username;
    }

    public String getClientIP() {
        if (clientIP == null)
            clientIP = getClientIPForSystem();
        return clientIP;
    }

    public String getSystemID() {
        if (systemID == null)
            systemID = loadOrDetermineSystemID();
        return systemID;
    }

    /**
     * Loads the persisted system id, if available, from the
     * .deliverycenter.system file in the user home. If the property hasn't been defined
     * yet or the file doesn't exist, a new system id is created and persisted
     * to the file.
     * 
     * @return the persisted or generated system id
     */
    private String loadOrDetermineSystemID() {
        String id = null;
        // The location follows getUserHome, which on Windows may differ from user.home.
        File file = new File(getUserHome(), ".deliverycenter.system");
        SortedProperties properties = new SortedProperties();
        if (file.exists()) {
            try {
                // A failed load is only logged. The id then counts as missing, and a new id is
                // written over the file.
                properties.load(file);
            } catch (IOException e) {
                Logger.getLogger("widgets").log(Level.WARNING, "Unable to load client system file", e);
            }
        }
        if (properties.containsKey(SYSTEM_ID_PROP)) {
            id = properties.getProperty(SYSTEM_ID_PROP);
        }
        // An empty stored value is treated the same as a missing one.
        if (id == null || id.length() == 0) {
            id = createSystemID();
            properties.put(SYSTEM_ID_PROP, id);
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(file));
                // All loaded properties are written back, so other keys already in the file are
                // kept. If the write fails, the new id is still returned but not saved, so a later
                // process creates another one.
                properties.store(out, null);
            } catch (IOException e) {
                // problems writing
                Logger.getLogger("widgets").log(Level.WARNING, "Unable to write client system file", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignore and move on
                    }
                }
            }
        }
        return id;
    }

    /**
     * Builds a 20-character id from the 22-character alphabet. Math.random() is in [0, 1), so
     * index is 0..21; for example 0.999 * 22 = 21.978 gives 21, which is '9'.
     */
    private String createSystemID() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            int index = (int) Math.floor(Math.random() * 22);
            buffer.append(SYSTEM_ID_CHARS[index]);
        }
        return buffer.toString();
    }

    /**
     * Returns null when the local host cannot be resolved.
     */
    private static final String getClientIPForSystem() {
        String address = null;

        try {
            InetAddress localMachine = InetAddress.getLocalHost();
            address = localMachine.getHostAddress();
        } catch (Exception ex) {
            // unable to get address
        }
        return address;
    }

    private static final String getUserNameForSystem() {
        // Null if the user.name property is not set.
        return System.getProperty(SYSPROP_USER_NAME);
    }

    private static final String getHostNameForSystem() {
        String hostname = null;

        try {
            InetAddress localMachine = InetAddress.getLocalHost();
            hostname = localMachine.getHostName();
        } catch (Exception ex) {
            // unable to get address
        }
        // The Mac fallback runs only when the InetAddress lookup failed. The command output is
        // returned trimmed.
        if (null == hostname && SystemInfo.isMac) {
            // try to get it from the host command
            try {
                Process process = Runtime.getRuntime().exec("/bin/hostname");
                InputStream in = process.getInputStream();
                try {
                    StringWriter w = new StringWriter();
                    byte bytes[] = new byte[8192];
                    int read = 0;
                    while ((read = in.read(bytes)) >= 0) {
                        w.write(new String(bytes, 0, read, "UTF-8"));
                    }
                    hostname = w.toString().trim();
                } finally {
                    in.close();
                }
                // ignore failures - we just can't get the hostname
            } catch (Throwable t) {
            }
        }
        return hostname;
    }

    private static final File getUserHome() {
        File userHome = new File(System.getProperty(SYSPROP_USER_HOME));

        if (SystemInfo.isWindows) {
            // on Windows, prefer the directory from the user profile environment
            // variable if it exists and differs from user.home
            String alternateHomePath = System.getenv(WINDOWS_USER_PROFILE_ENV_VAR);
            if (alternateHomePath != null) {
                File alternateHome = new File(alternateHomePath);
                if (alternateHome.exists() && !userHome.equals(alternateHome)) {
                    // Sets a process-wide system property on every call where the override
                    // applies, recording the home that was chosen.
                    System.setProperty(OVERRIDE_USER_HOME_PROP, alternateHomePath);
                    userHome = alternateHome;
                }
            }
        }

        return userHome;
    }
}
