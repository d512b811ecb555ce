// Stand-in for the IDE that hosts the plug-in runtime (007), which no registry serves; written from
// the plug-in's callers in this code base.
package com.intellij.util.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The IDE's HTTP settings; the stand-in has no proxy settings of its own and leaves the JVM's
 * (http.proxyHost, ...) in force.
 */
public class HttpConfigurable {

	private static final HttpConfigurable instance = new HttpConfigurable();

	public static HttpConfigurable getInstance() {
		return instance;
	}

	public HttpURLConnection openHttpConnection(String location) throws IOException {
		return (HttpURLConnection) new URL(location).openConnection();
	}
}
