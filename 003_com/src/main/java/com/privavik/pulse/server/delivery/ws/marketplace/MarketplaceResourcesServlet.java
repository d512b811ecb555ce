/*
 * Serves a resource file for a catalog node by searching the update sites of two fixed software
 * packs. The request path gives the node name and the resource name. Both packs are loaded inside
 * a model transaction. After the lock is released, each version's update site directory is scanned
 * for a matching node directory whose resources folder holds the file.
 */
package com.privavik.pulse.server.delivery.ws.marketplace;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.server.delivery.ws.common.FileRetrieveServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.model.marshallers.NodeDirectoryFilter;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.File;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.Path;

public class MarketplaceResourcesServlet extends FileRetrieveServlet {
	
	private static final long serialVersionUID = 2475270163664336890L;
	private static final String UPDATESITE_DIR = "updatesite"; //$NON-NLS-1$
	private static final String RESOURCES = "resources"; //$NON-NLS-1$
	
	private final String POPULAR_PACK_ID = "popular-pack"; //$NON-NLS-1$
	private final String POPULAR_PACK_GPL = "popular-gpl-pack"; //$NON-NLS-1$

	@Override
	@SuppressWarnings("unchecked")
	protected File getFileForRequest( HttpServletRequest req ) {
	    final String pathInfo = req.getPathInfo();
		// For "/nodeA/logo.png" this gives ["nodeA", "logo.png"]; segments past the second are
		// ignored, and fewer than two yield null.
		final String[] segments = new Path( pathInfo ).segments();
		if ( segments.length < 2 ) {
			return null;
		}
		final String nodeName = segments[ 0 ];
		final String resourceName = segments[ 1 ];
		// A TreeSet orders packs by their natural ordering, so two packs that compare equal keep
		// only one entry.
		final SortedSet<SoftwarePack> packs = new TreeSet<SoftwarePack>();
		File file = null;
		ModelTransaction transaction = new ModelTransaction();
		try {
			SoftwarePack pack = transaction.getComposite( 
					SoftwarePack.class, POPULAR_PACK_ID );
			if ( pack != null ) {
				packs.add( pack );
			}
			pack = transaction.getComposite( 
					SoftwarePack.class, POPULAR_PACK_GPL );
			if ( pack != null ) {
				packs.add( pack );
			}
		}
		catch ( Exception e ) {
			// A failure is only logged; any pack added before the exception is still searched
			// below.
			DeliveryLog.io().log( Level.WARNING, "Can not find pack", e ); //$NON-NLS-1$
		}
		finally {
			transaction.unlock();
		}
		for ( SoftwarePack pack : packs ) {
			SortedSet<SoftwarePackVersion> versions = pack.getVersions();
			for ( SoftwarePackVersion version : versions ) {
				File updatesite = version.getContentProvider().getFileFor( UPDATESITE_DIR );
				File[] nodeDirs = updatesite.listFiles( new NodeDirectoryFilter( nodeName ) );
				// Only the first matching node directory of each version is checked.
				if ( nodeDirs != null && nodeDirs.length > 0 ) {
					File resourcesDir = new File( nodeDirs[ 0 ], RESOURCES  );
					file = new File( resourcesDir, resourceName );
					if ( file.exists() ) {
						return file;
					}
				}
			}
		}
		// When no candidate exists on disk, this is the last candidate built, which does not
		// exist. It is null if no node directory matched at all.
		return file;
	}
}
