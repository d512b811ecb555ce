package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.server.delivery.ws.DeliveryJspServlet;
import com.privavik.pulse.server.delivery.ws.admin.AuthenticationService;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that fetches a file from a snapshot. 
 */
public class GetSnapshotServlet extends FileRetrieveServlet {
	
	private static final long serialVersionUID = -8045383073490370623L;

	@Override
	protected void doHead( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {

		String packageUUID = getSnapshotId( request );
		String version = getSnapshotVersion( request );
		AvailableInstallersDescription installersDescription = 
				PortalHelper.getInstance().getSnapshotInstallersDescription( packageUUID, version );
		if( installersDescription == null ) {
		    // request for invalid package
		    DeliveryJspServlet.sendHtmlRedirect( request, response, "/" );
		    return;
		}
		
		ResolvedUser user = AuthenticationService.getInstance().getOrValidateUserForWebRequest( request, response );
		
		if( !PortalHelper.getInstance().isAuthorizedForPackage( user, installersDescription ) ) {
			
			String installerName = getInstallerName( request );
			if( installerName != null && installerName.length() != 0 ) {
				DeliveryJspServlet.sendHtmlRedirect( request, response, 
						"/login/?destination=/s/" + packageUUID + "/" + version + "/" + installerName );
			} else {
				DeliveryJspServlet.sendHtmlRedirect( request, response, "/" );
			}
			return;
		}
		
		super.doHead( request, response );		
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String packageUUID = getSnapshotId( request );
		String version = getSnapshotVersion( request );
		AvailableInstallersDescription installersDescription = 
				PortalHelper.getInstance().getSnapshotInstallersDescription( packageUUID, version );
		// When no description is found, the raw path info is logged before the redirect to show
		// what was requested.
		if( installersDescription == null ) {
			// request for invalid package
			DeliveryLog.io().log( Level.INFO, "Request received for package but no GUID found in request: " + 
					request.getPathInfo() );
			DeliveryJspServlet.sendHtmlRedirect( request, response, "/" );
			return;
		}
		
		ResolvedUser user = AuthenticationService.getInstance().getOrValidateUserForWebRequest( request, response );
		
		if( !PortalHelper.getInstance().isAuthorizedForPackage( user, installersDescription ) ) {
			
			String installerName = getInstallerName( request );
			if( installerName != null && installerName.length() != 0 ) {
				DeliveryJspServlet.sendHtmlRedirect( request, response, 
						"/login/?destination=/s/" + packageUUID + "/" + version + "/" + installerName );
			} else {
				DeliveryJspServlet.sendHtmlRedirect( request, response, "/" );
			}
			DeliveryLog.io().log( Level.INFO, "Request received for package but user is not logged in as an administrator for " + packageUUID );
			return;
		}
		
		super.doGet(request, response);
	}

	/**
	 * For "/abc/1.0/setup.exe" the id is "abc", the text between the leading slash and the second
	 * slash. A path shorter than two characters, or with no second slash, gives null.
	 */
	private String getSnapshotId( HttpServletRequest request ) {
		String pathInfo = request.getPathInfo();
		if( pathInfo == null || pathInfo.length() < 2 ) {
			return null;
		}
		int posSecondSlash = pathInfo.indexOf( '/', 1 );
		if( posSecondSlash == -1 ) {
			return null;
		}
		return pathInfo.substring( 1, posSecondSlash );
	}

	/**
	 * Carries the same slash scan one step further: "/abc/1.0/setup.exe" gives "1.0", and null is
	 * returned unless a third slash follows.
	 */
	private String getSnapshotVersion( HttpServletRequest request ) {
		String pathInfo = request.getPathInfo();
		if( pathInfo == null || pathInfo.length() < 2 ) {
			return null;
		}
		int posSecondSlash = pathInfo.indexOf( '/', 1 );
		if( posSecondSlash == -1 ) {
			return null;
		}
		int posThirdSlash = pathInfo.indexOf( '/', posSecondSlash + 1 );
		if( posThirdSlash == -1 ) {
			return null;
		}
		return pathInfo.substring( posSecondSlash + 1, posThirdSlash );
	}
	
	/**
	 * The text after the last slash is the installer name, "setup.exe" in the example, and is
	 * empty when the path ends in a slash.
	 */
	private String getInstallerName( HttpServletRequest request ) {
		// figure out the installer name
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
	
	@Override
	protected File getFileForRequest( HttpServletRequest request ) {
		String pathInfo = request.getPathInfo();
		if( pathInfo == null || pathInfo.length() < 2 ) {
			return null;
		}
		int posSecondSlash = pathInfo.indexOf( '/', 1 );
		if( posSecondSlash == -1 ) {
			return null;
		}
		int posThirdSlash = pathInfo.indexOf( '/', posSecondSlash + 1 );
		if( posThirdSlash == -1 ) {
			return null;
		}
		
		// Id and version are parsed again with the same rules as the two helpers above. A missing
		// promotion directory ends the lookup with null.
		File promotionDir = getPromotionDir( 
				pathInfo.substring( 1, posSecondSlash ), 
				pathInfo.substring( posSecondSlash + 1, posThirdSlash ) );
		if( promotionDir == null ) {
			return null;
		}
		
		PackagePromotion promotion = null;
		try {
			// A read or parse failure of promotion.xml is logged as a warning and, like a null
			// result, makes the file unavailable.
			promotion = DeliveryMarshaller.getInstance().unmarshalFromFile( PackagePromotion.class, new File( promotionDir, "promotion.xml" ), false );   
		} catch (Exception e) {
            DeliveryLog.io().log(  Level.WARNING, "Unable to load promotion from disk: " + promotionDir, e );
		}
		
		if( promotion == null ) {
			return null;
		}
		
		// Everything after the third slash is the file name, so "/abc/1.0/sub/setup.exe" gives
		// "sub/setup.exe".
		String artifactFilename = pathInfo.substring( posThirdSlash + 1 );
		
		// verify the artifact file name refers to an artifact that is 
		// defined on the promotion.xml
		boolean validName = false;
		// The name must equal an artifact file name exactly. A name not listed in promotion.xml
		// gives null even when such a file exists in the directory.
		for( PackagePromotionArtifact artifact : promotion.getArtifacts() ) {
			if( artifact.getFileName().equals( artifactFilename ) ) {
				validName = true;
				break;
			}
		}
		if( !validName ) {
			return null;
		}
		
		// finally return the verified artifact file
		return new File( promotionDir, artifactFilename );
	} 
	
	/**
	 * Resolves data dir/artifacts/promoted-packages/<package>/<version>, or null when that is not
	 * an existing directory.
	 */
	protected static File getPromotionDir( String packageUUID, String version ) {
        File promotionBase = new File( 
                getDataDirectory(), 
                "artifacts/promoted-packages/" + packageUUID + "/" + version );
    
        if( !promotionBase.isDirectory() ) {
            return null;
        }
        
        return promotionBase;
    }
    
    /**
     * The base is read from the system property com.privavik.pulse.server.delivery.data.dir on
     * each call.
     */
    private static File getDataDirectory() {
        return new File( System.getProperty( "com.privavik.pulse.server.delivery.data.dir" ) );
    }
}
