package com.privavik.pulse2.client.common.download;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

/**
 * Rewrites the host of the addresses the client downloads from, where the settings map a server
 * host name to another (a server that is known by another name inside a network).
 */
public class HostnameReplacementServices {

	private static volatile Map<String, String> hostnamesToReplace;

	private HostnameReplacementServices() {
	}

	/**
	 * The host names to replace, each with its replacement; null until set.
	 */
	public static Map<String, String> getHostnamesToReplace() {
		return hostnamesToReplace;
	}

	public static void setHostnamesToReplace(Map<String, String> hostnames) {
		hostnamesToReplace = hostnames;
	}

	/**
	 * The URL with its host replaced when the host is one to replace, else the URL itself.
	 */
	public static URL replaceHostnameIfNeeded(URL url) throws MalformedURLException {
		String replacement = getReplacement(url.getHost());
		if (replacement == null)
			return url;
		return new URL(url.getProtocol(), replacement, url.getPort(), url.getFile());
	}

	/**
	 * The URI with its host replaced when the host is one to replace, else the URI itself.
	 */
	public static URI replaceHostnameIfNeeded(URI uri) {
		String replacement = getReplacement(uri.getHost());
		if (replacement == null)
			return uri;
		try {
			StringBuilder sb = new StringBuilder();
			if (uri.getScheme() != null)
				sb.append(uri.getScheme()).append(':');
			sb.append("//");
			if (uri.getRawUserInfo() != null)
				sb.append(uri.getRawUserInfo()).append('@');
			sb.append(replacement.indexOf(':') >= 0 && !replacement.startsWith("[") ? "[" + replacement + "]" : replacement);
			if (uri.getPort() != -1)
				sb.append(':').append(uri.getPort());
			if (uri.getRawPath() != null)
				sb.append(uri.getRawPath());
			if (uri.getRawQuery() != null)
				sb.append('?').append(uri.getRawQuery());
			if (uri.getRawFragment() != null)
				sb.append('#').append(uri.getRawFragment());
			return new URI(sb.toString()).parseServerAuthority();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Not a host name: " + replacement, e);
		}
	}

	private static String getReplacement(String host) {
		Map<String, String> hostnames = hostnamesToReplace;
		if (hostnames == null || host == null)
			return null;
		for (Map.Entry<String, String> entry : hostnames.entrySet())
			if (entry.getKey().equalsIgnoreCase(host))
				return entry.getValue();
		return null;
	}
}
