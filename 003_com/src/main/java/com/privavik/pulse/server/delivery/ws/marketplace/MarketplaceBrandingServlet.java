/*
 * Serves the branding image of a marketplace. The last path segment names a marketplace, which is
 * loaded in a model transaction. Its 32x32 branding image is then resolved to a file through the
 * marketplace's content provider. When no such image exists or the lookup throws, a default image
 * under the delivery data directory is returned instead.
 */
package com.privavik.pulse.server.delivery.ws.marketplace;

import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.SizedImage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.util.SortedSet;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.Path;

public class MarketplaceBrandingServlet extends FileRetrieveServlet {
	
	private static final long serialVersionUID = 8771784272637323559L;
	/**
	 * Resolved once at class load from a system property; the fallback image path is built under
	 * it.
	 */
	private static final File wwwDirectory = new File(
			System.getProperty("com.privavik.pulse.server.delivery.data.dir") //$NON-NLS-1$
			, "www/home"); //$NON-NLS-1$

	@Override
	@SuppressWarnings("unchecked")
	protected File getFileForRequest( HttpServletRequest req ) {
	    final String pathInfo = req.getPathInfo();
		// For a path info of "/groupA" this yields "groupA"; any earlier segments are ignored.
		final String marketplaceGroupName = new Path( pathInfo ).lastSegment();
		ModelTransaction transaction = new ModelTransaction();
		try {
			final Marketplace marketplace = transaction.getVersioned( Marketplace.class, marketplaceGroupName );
			SortedSet<SizedImage> branding = marketplace.getBranding().getImages();
			if ( branding != null ) {
				SizedImage bestFit = null;
				// With several 32x32 images, the last one in the set's order is kept, not the
				// first.
				for ( SizedImage swprofile : branding ) {
					if ( swprofile.getSize() == ImageSize.SIZE_32x32 ) {
						bestFit = swprofile;
					}
				}
				if ( bestFit != null ) {
					return marketplace.getContentProvider().getFileFor( bestFit.getPath() );
				}
			}
		}
		catch ( Exception e ) {
			DeliveryLog.io().log( Level.WARNING, "Can not find image branding for marketplace", e ); //$NON-NLS-1$
		}
		finally {
			// Runs on every exit, including the return inside the try block, so the transaction
			// lock is released on both the found and the fallback path.
			transaction.unlock();
		}
		return new Path( wwwDirectory.getAbsolutePath() ).append( "images" ) //$NON-NLS-1$
		                                                 .append( "sdc32.png" ).toFile(); //$NON-NLS-1$
	}
}
