package com.privavik.pulse2.common.http;


import java.net.URI;

import org.eclipse.core.runtime.IStatus;

/**
 * The HTTP library connections are made with: java.net's URLConnection, through the proxies of the
 * active connection settings.
 */
public class CommunicationsLibrary {

	public static final String JAVA_NET = "java.net";

	public String getId() {
		return JAVA_NET;
	}

	/**
	 * The id of the Maynstall client provider (extension com.privavik.pulse2.common.http.maynstallClients)
	 * that talks through this library.
	 */
	public String getMaynstallClientId() {
		return JAVA_NET;
	}

	/**
	 * Whether uri answers as a Pulse server's action path (see AbstractConnectionSettings.ping),
	 * through the active settings.
	 */
	public IStatus checkPulseSiteAccessible(URI uri) {
		return CommunicationsServices.getActiveSettings().ping(uri);
	}

	public boolean equals(Object obj) {
		return obj instanceof CommunicationsLibrary && getId().equals(((CommunicationsLibrary) obj).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}
}
