/*
 * Serves admin console installer files through the inherited file retrieval, after gating each
 * HEAD and GET. A request passes with a known authToken, a t token younger than an hour, or a web
 * admin session. Otherwise it is redirected to login with the installer as destination, or to the
 * root when the path names no installer.
 */
package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.server.delivery.ws.DeliveryJspServlet;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;
import com.privavik.pulse.server.delivery.ws.metavc.AdminConsoleDirectoryService;
import com.privavik.pulse.server.delivery.ws.signing.SigningQueueService;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetConsoleServlet extends FileRetrieveServlet {
	
	private static final long serialVersionUID = 526224001129786870L;
	
	protected void doHead(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if( hasValidAuthToken( request ) ) {
			// allow access
		} else
		if( !hasValidToken( request ) && !AuthenticationService.getInstance().isWebAdminAuthorized( request, response ) ) {
			String installerName = getInstallerName( request );
			if( installerName != null && installerName.length() != 0 ) {
				DeliveryJspServlet.sendHtmlRedirect( request, response, 
						"/login/?destination=" + 
								DeliveryURLService.getURLTo( WSType.DLADMIN, "/console/" ) + 
								 	installerName );
			} else {
				DeliveryJspServlet.sendHtmlRedirect( request, response, "/" );
			}
			return;
		}
		super.doHead( request, response );		
	}

	/**
	 * True only when an authToken parameter is present and the signing queue service knows it.
	 */
	private boolean hasValidAuthToken(HttpServletRequest request) {
		boolean result = false;
		
		String authToken = request.getParameter( "authToken" );
		if( authToken != null ) {
			if( SigningQueueService.getInstance().hasAuthorizationToken( authToken ) ) {
				result = true;
			}
		}
		return result;
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if( hasValidAuthToken( request ) ) {
			// allow access
		} else
		if( !hasValidAuthToken( request ) && !hasValidToken( request ) && !AuthenticationService.getInstance().isWebAdminAuthorized( request, response ) ) {
			String installerName = getInstallerName( request );
			if( installerName != null && installerName.length() != 0 ) {
				DeliveryJspServlet.sendHtmlRedirect( request, response, 
						"/login/?destination=/admin/download/" + installerName );
			} else {
				DeliveryJspServlet.sendHtmlRedirect( request, response, "/" );
			}
			return;
		}
		super.doGet( request, response );
	}
	
	/**
	 * Takes the text after the last '/' of the path info, so "/win/console.exe" gives
	 * "console.exe". A path ending in '/' gives an empty string, which callers treat like null.
	 */
	private String getInstallerName(HttpServletRequest request) {
		// figure out the installer name
		if( request.getPathInfo() == null ) {
			return null;
		}
		int lastIndexOf = request.getPathInfo().lastIndexOf( '/' );
		if( lastIndexOf == -1 ) {
			return null;
		}
		
		String installerName = null;
		try {
			installerName = request.getPathInfo().substring( lastIndexOf + 1 );
		} catch( IndexOutOfBoundsException e ) {
			return null;
		}
		return installerName;
	}

	private boolean hasValidToken( HttpServletRequest request ) {
		String tokenString = request.getParameter( "t" );
		if( tokenString == null || tokenString.length() == 0 ) {
			return false;
		}
		try {
			// The authentication service decodes t into a millisecond timestamp. Any decoding or
			// number format failure is swallowed and the token is rejected.
			long token = Long.valueOf( AuthenticationService.getInstance().decode( tokenString ) );
			// A token stamped 30 minutes ago passes; one stamped 61 minutes ago does not.
			if( ( System.currentTimeMillis() - token ) < 3600000 ) // one hour
				return true;
		} catch( Exception e ) {
		}
		return false;
	}

	@Override
	protected File getFileForRequest( HttpServletRequest request ) {
		String pathInfo = request.getPathInfo();
		if( pathInfo == null ) {
			return null;
		}
		
		int lastIndexOf = pathInfo.lastIndexOf( '/' );
		// Only the last segment is used, so "/a/b/setup.exe" looks up setup.exe directly in the
		// installers directory. A missing file or a directory gives null.
		String filename = pathInfo.substring( lastIndexOf + 1 );
		
	    File adminConsoleBase = 
	    		new File( AdminConsoleDirectoryService.getInstance().getDataDir(), 
	    				"artifacts/admin-console/installers" );
	    
	    File installerFile = new File( adminConsoleBase, filename );
		
		return installerFile.isFile() ? installerFile : null;
	}
}
