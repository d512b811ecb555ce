package com.privavik.pulse2.common.http;

import org.eclipse.maynstall.client.core.MaynstallClient;

/**
 * Makes the Maynstall client that talks to the server through one communications library; contributed
 * to the extension point com.privavik.pulse2.common.http.maynstallClients under the library's
 * Maynstall client id.
 */
public interface IMaynstallClientProvider {

	MaynstallClient getMaynstallClient(AbstractConnectionSettings settings);
}
