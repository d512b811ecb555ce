/*
 * Sets up client communications for a command-line run against one server and checks that the
 * server answers before returning. The server URL becomes the context URI for
 * CommunicationsServices. An optional proxy, with its credentials, is wrapped into connection
 * settings that are made active without being saved. A probe URI built from the server's scheme,
 * user info, host, port and a configurable path is then checked through the active library, and an
 * unreachable server ends the call with an IOException.
 */
package com.privavik.pulse2.commandline.common;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IStatus;

public class CLICommunicationsInitializer {
	
	public static void initializeServerURI(URL serverURI, URI proxy, String proxyUser, String proxyPassword, String[] protocols) throws URISyntaxException, InterruptedException,
			IOException {
		URI contextURI = URIUtil.toURI(serverURI);
		
		CommunicationsServices.initialize(contextURI, contextURI, true);
				
		IProxyData[] proxyData = null;
		if (proxy != null) {
			IProxyData proxyDatum = ProxyDataCompatibility.newProxyData(proxy.getScheme().toUpperCase(), proxy.getHost(), proxy.getPort(), false, null);
			
			if (proxyUser != null) {
				proxyDatum.setUserid(proxyUser);
			}
			if (proxyPassword != null) {
				proxyDatum.setPassword(proxyPassword);
			}
			
			proxyData = new IProxyData[] { proxyDatum };
		}

		ConnectionSettings serverSettings = new ConnectionSettings(CommunicationsServices.getActiveLibrary(), proxyData, protocols, contextURI);
		// These settings last only for this run and are not saved.
		serverSettings.setPersistSettings(false);
		
		//install options
		CommunicationsServices.setActiveConnectionSettings(serverSettings);

		// check that the server is reachable
		String filePath = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.server.connectivity.check.url", "/pulse/action/model");
		String path = filePath;

        String scheme = contextURI.getScheme();
        String host = contextURI.getHost();
        int port = contextURI.getPort();
        if (port == -1) {
            if ("http".equals(scheme)) { //$NON-NLS-1$
                port = 80;
            }
            else if( "https".equals(scheme)) { //$NON-NLS-1$
               	port = 443;
            }
        }
        
        URI testUri = null;
        try {
        	testUri = new URI(scheme, serverURI.getUserInfo(), host, port, path, null, null );
        } catch( URISyntaxException e ) {
        	// If the parts do not form a valid URI, the bare server URI is probed instead.
        	testUri = contextURI;
        }
		
		IStatus status = CommunicationsServices.getActiveLibrary().checkPulseSiteAccessible(testUri);
		
		if(!status.isOK()){
			if(status.getException()!=null){
				status.getException().printStackTrace();
			}
			// Carries the status message and keeps the status exception as the cause.
			IOException exception = new IOException("Server not available: "+status.getMessage());
			exception.initCause(status.getException());
			throw exception;
		}
	}

}
