package com.privavik.pulse2.common.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * URIs of update sites and servers in the one form they are compared and keyed by.
 */
public class PulseURIUtil {

	private PulseURIUtil() {
	}

	/**
	 * The same site in one spelling: "." and ".." resolved, scheme and host in lower case, the
	 * scheme's default port and a trailing "/" dropped. http://Host:80/site/ gives http://host/site.
	 */
	public static URI normalize(URI uri) {
		if (uri == null || uri.isOpaque())
			return uri;
		URI normal = uri.normalize();
		String scheme = normal.getScheme() == null ? null : normal.getScheme().toLowerCase(Locale.ENGLISH);
		String host = normal.getHost() == null ? null : normal.getHost().toLowerCase(Locale.ENGLISH);
		int port = normal.getPort() == getDefaultPort(normal) ? -1 : normal.getPort();
		String path = normal.getPath();
		if (path != null && path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		try {
			if (host == null)
				return new URI(scheme, normal.getAuthority(), path, normal.getQuery(), normal.getFragment());
			return new URI(scheme, normal.getUserInfo(), host, port, path, normal.getQuery(), normal.getFragment());
		} catch (URISyntaxException e) {
			return normal;
		}
	}

	/** The port of the URI's scheme when it names none: 80 for http, 443 for https, else -1. */
	public static int getDefaultPort(URI uri) {
		if ("http".equalsIgnoreCase(uri.getScheme()))
			return 80;
		if ("https".equalsIgnoreCase(uri.getScheme()))
			return 443;
		return -1;
	}

	/**
	 * URIs of a list of URLs, URIs or their text.
	 */
	public static List<URI> toURIList(List<?> locations) throws URISyntaxException {
		List<URI> result = new ArrayList<URI>();
		for (Object location : locations) {
			if (location instanceof URI)
				result.add((URI) location);
			else if (location instanceof URL)
				result.add(((URL) location).toURI());
			else
				result.add(new URI(location.toString()));
		}
		return result;
	}

	/**
	 * uri with another path and query (an empty or null query: none); scheme, user, host and
	 * port stay.
	 */
	public static URI replacePathAndQuery(URI uri, String path, String query) throws URISyntaxException {
		return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path,
				query == null || query.length() == 0 ? null : query, null);
	}
}
