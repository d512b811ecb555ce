/*
 * Builds a Maynstall client aimed at the settings' server host, port and scheme, whose every
 * connection is opened by the settings.
 */
package com.privavik.pulse2.common.http.internal;

import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.IMaynstallClientProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.maynstall.client.core.MaynstallClient;

/**
 * The Maynstall client of the java.net library (plugin.xml): requests go to the settings' server
 * through their proxies.
 */
public class JavaNetMaynstallClientProvider implements IMaynstallClientProvider {

	public MaynstallClient getMaynstallClient(final AbstractConnectionSettings settings) {
		URI server = settings.getServerURI();
		int port = server.getPort() != -1 ? server.getPort() : "https".equals(server.getScheme()) ? 443 : 80;
		return new MaynstallClient(server.getHost(), port, server.getScheme()) {
			protected URLConnection openURLConnection(URL url) throws IOException {
				try {
					// Routing through settings.openConnection applies their proxies; a URL that
					// isn't a valid URI is rethrown as IOException, the only checked type allowed
					// here.
					return settings.openConnection(url.toURI());
				} catch (URISyntaxException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}
}
