/*
 * Serves the image of an exposed installable unit of a third-party library. The path info names
 * the library and the unit. The library is loaded in a model transaction, and its exposed units
 * are searched for a matching id. That unit's image path is then resolved by the library's content
 * provider. A missing library, unit or image yields null.
 */
package com.privavik.pulse.server.delivery.ws.marketplace;

import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MarketplaceThirdpartySoftwareResourceServlet extends
		FileRetrieveServlet {

	private static final long serialVersionUID = 918751784756367785L;

	@SuppressWarnings("unchecked")
	@Override
	protected File getFileForRequest( HttpServletRequest req ) {
	    final String pathInfo = req.getPathInfo();
		if ( pathInfo == null || pathInfo.length() < 2 ) return null;
		// Searching from index 1 skips the leading slash: for "/libA/icons/x" the id is "libA" and
		// the resource id is "icons/x", slashes included.
		int pos = pathInfo.indexOf( '/', 1 );
		if ( pos == -1 ) {
			return null;
		}
		final String tpId = pathInfo.substring( 1, pos );
		final String resourceId = pathInfo.substring( pos + 1 );
		ModelTransaction txn = new ModelTransaction();
		ThirdPartyLibrarySoftware software = null; 
		try {
			software = txn.getVersioned( ThirdPartyLibrarySoftware.class, tpId );
		}
		catch ( Exception e ) {
		    Logger.getLogger( getClass().getName() ).log( Level.WARNING, "Can not get library software", e ); //$NON-NLS-1$
		}
		finally {
			txn.unlock();
		}
		// A failed lookup is only logged, so it also ends here with null.
		if ( software == null ) return null;
		ThirdPartyLibrarySoftwareExposedIU resourceIU = null;
		SortedSet<ThirdPartyLibrarySoftwareExposedIU> iuSet = software.getExposedIU();
		for ( ThirdPartyLibrarySoftwareExposedIU iu : iuSet ) {
			if ( resourceId.equals( iu.getId() ) ) {  
				resourceIU = iu;
				// The first unit whose id matches wins.
				break;
			}
		}
		if ( resourceIU == null || resourceIU.getImage() == null ) return null;
		IVersionedContentProvider provider = software.getContentProvider();
		return provider.getFileFor( resourceIU.getImage().getPath() );
	}
}
