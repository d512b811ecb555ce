package com.privavik.pulse.server.delivery.ws.portal;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * A servlet that fetches a web installer from a promoted package. 
 */
public class GetWebInstallerServlet extends GetPackageServlet {

	private static final long serialVersionUID = 7941534588187772638L;

	/**
	 * A missing guid, or one that is blank after trimming, gives null, and so does one containing
	 * ".." or '/'.
	 */
	protected File determineBasePromotionDir(HttpServletRequest request) {
		
		String guid = request.getParameter( "guid" );
		if( guid == null ) {
			return null;
		}
		
		guid = guid.trim();
		if( guid.length() == 0 ) {
			return null;
		}
		// verify guid so that someone can't pass in ../ or other crap 
		// and break out of the packages directory
		if( guid.indexOf( ".." ) >= 0 || guid.indexOf( '/' ) >= 0 ) {
			return null;
		}
		
		return getBasePromotionDir( guid );
	}
	
	/**
	 * Returns the first PORTAL_INSTALLER artifact whose OS equals the mapped platform, ignoring
	 * case. Returns null when os is missing, blank or unmatched.
	 */
	protected File getPromotedInstaller(
	            HttpServletRequest request,
				PackagePromotion promotion, 
				File promotionDir) {
		
		String os = request.getParameter( "os" );
		if( os == null ) {
			return null;
		}
		
		os = os.trim();
		if( os.length() == 0 ) {
			return null;
		}
		
		String osgiPlatform = toOSGIPlatform( os );
		
		// search for installer for the specified os
		for( PackagePromotionArtifact artifact : promotion.getArtifacts() ) {
			if( artifact.getType() == PackagePromotionArtifact.ArtifactType.PORTAL_INSTALLER && 
					osgiPlatform.equalsIgnoreCase( artifact.getOS() ) ) {
				return new File( promotionDir, artifact.getFileName() );
			}
		}
		
		return null;
	}
	
	/**
	 * Substring checks run in order on the lower-cased name. "Macintosh" gives "macosx" and
	 * "Windows" gives "win32". Any other name is returned lower-cased, so "Linux" gives "linux".
	 */
	private String toOSGIPlatform( String platformName ) {
		platformName = platformName.toLowerCase();
		if( platformName.indexOf( "mac" ) >= 0 ) {
			return "macosx";
		}
		if( platformName.indexOf( "win" ) >= 0 ) {
			return "win32";
		}
		return platformName;
	}
}
