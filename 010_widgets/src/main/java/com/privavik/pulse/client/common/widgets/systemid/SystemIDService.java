/*
 * Provides lazily computed identity values for this client: host name, user name, local IP and a
 * persistent system ID. Each getter computes its value on first call and caches it in a field of
 * the one shared instance. A null result is not cached, so it is computed again on the next call.
 * The system ID comes from a class in an OSGi bundle, called by reflection. Otherwise it comes
 * from a properties file in the user home, which is generated and written when the ID is missing
 * or empty.
 */
package com.privavik.pulse.client.common.widgets.systemid;

import com.privavik.pulse2.common.util.SortedProperties;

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

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class SystemIDService {
	
	private static SystemIDService INSTANCE;
	
	private static final String SYSPROP_USER_HOME = "user.home";
	private static final String SYSPROP_USER_NAME = "user.name";
	
	private static final String OVERRIDE_USER_HOME_PROP = "com.privavik.override.user.home";
	private static final String WINDOWS_USER_PROFILE_ENV_VAR = "USERPROFILE";

	private static final String SYSTEM_ID_PROP = "sdc.system.id";
	/**
	 * The alphabet for generated IDs has 22 characters: hex digits with letters in both cases, so
	 * 'a' and 'A' count as different symbols.
	 */
	private static final char[] SYSTEM_ID_CHARS = 
		new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'A', 'B', 'C', 'D', 'E', 'F', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
	
	public static SystemIDService getInstance() {
		if (INSTANCE == null) 
			INSTANCE = new SystemIDService();
		return INSTANCE;
	}
	
	private String systemID;
	private String clientIP;
	private String host;
	private String username;
	
	private SystemIDService() { 
	}
	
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
	
	private String loadOrDetermineSystemID() {
		Bundle bundle = Platform.getBundle("com.privavik.pulse.common.system");
		// When the bundle exists, its result is returned as is, even if null. Control falls
		// through to the file only if the reflective call throws or the bundle is absent.
		if (bundle != null) {
			try {
				return (String)bundle
					.loadClass("com.privavik.pulse.common.system.SystemID")
					.getMethod("get")
					.invoke(null);
			} catch (Throwable t) {
				Logger.getLogger(SystemIDService.class.getName())
					.log(Level.WARNING, "Unable to determine system ID using common.system service");
			}
		} else 
			Logger.getLogger(SystemIDService.class.getName())
				.log(Level.SEVERE, "Unable to determine system ID using common.system service as service is not available in this runtime");
		String systemID = null;
		// A missing or unreadable file leaves props empty, which leads to a newly generated ID.
		File systemFile = new File(getUserHome(), ".deliverycenter.system");
		SortedProperties props = new SortedProperties();
		if (systemFile.exists()) {
			try {
				props.load(systemFile);
			} catch (IOException e) {
				Logger.getLogger("widgets")
					.log(Level.WARNING, "Unable to load client system file", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (props.containsKey(SYSTEM_ID_PROP)) {
			systemID = props.getProperty(SYSTEM_ID_PROP);
		}
		// An empty stored value is treated like a missing one. The new ID is returned even if
		// writing the file fails, so it then lasts only while this instance is cached.
		if (systemID == null || systemID.length() == 0) {
			systemID = createSystemID();
			props.put(SYSTEM_ID_PROP, systemID);
			OutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(systemFile));
				props.store(out, null);
			} catch (IOException e) {
				Logger.getLogger("widgets")
				.log(Level.WARNING, "Unable to write client system file", e); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		return systemID;
	}
	
	private String createSystemID() {
		StringBuffer buffer = new StringBuffer();
		// Picks 20 characters, each independently. Math.random() lies in [0,1), so floor(r*22)
		// ranges from 0 to 21; for example r=0.5 gives index 11, which is 'F'.
		for (int i=0; i<20; i++) {
			int j = (int)Math.floor((Math.random() * SYSTEM_ID_CHARS.length));
			buffer.append(SYSTEM_ID_CHARS[j]);
		}
		return buffer.toString();
	}
	
	private static final String getClientIPForSystem(){
		String clientIP = null;
		try {
			// Any failure, including a local host that cannot be resolved, leaves null.
			clientIP = java.net.InetAddress.getLocalHost().getHostAddress();
		} catch ( Exception ex ) {
		}
		return clientIP;
	}
	
	private static final String getUserNameForSystem(){
		return System.getProperty( SYSPROP_USER_NAME );
	}
	
	private static final String getHostNameForSystem(){
		String hostname = null;
		try {
			hostname =  InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}
		// On macOS only, a lookup that threw falls back to the output of /bin/hostname, read fully
		// and trimmed. Any error there also yields null.
		if (hostname == null && Platform.OS_MACOSX.equals(Platform.getOS())) {
			try {
				Process process = Runtime.getRuntime().exec("/bin/hostname");
				InputStream in = process.getInputStream();
				try {
					StringWriter writer = new StringWriter();
					int chars = 0;
					byte[] buffer = new byte[8192];
					while ((chars = in.read(buffer)) >= 0) {
						writer.write(new String(buffer, 0, chars, "UTF-8"));
					}
					hostname = writer.toString().trim();
				} finally {
					in.close();
				}
			} catch (Throwable t) {
				// suppress
			}
		}
		return hostname;
	}
	
	/**
	 * Private method to get user home dir.
	 * 
	 * @return the user home dir
	 */
	private static final File getUserHome() {
		File userhome = new File(System.getProperty(SYSPROP_USER_HOME));
		// On Windows, a USERPROFILE directory that exists and differs from user.home takes
		// precedence, and it is also recorded in the override system property.
		if (Platform.OS_WIN32.equals(Platform.getOS())) {
			String userprofile = System.getenv(WINDOWS_USER_PROFILE_ENV_VAR);
			if (userprofile != null) {
				File userprofileDir = new File(userprofile);
				if (userprofileDir.exists() && !userhome.equals(userprofileDir)) {
					System.setProperty(OVERRIDE_USER_HOME_PROP, userprofile);
					userhome = userprofileDir;
				}
			}
		}
		return userhome;
	}
}
