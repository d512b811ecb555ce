/*
 * Serves the composite repository files compositeContent.xml and compositeArtifacts.xml for one
 * marketplace catalog node of a delivery package. doGet filters requests by file name, and
 * processRequest parses the path into parameters. Under one ModelTransaction it then loads the
 * package, resolves an Eclipse version and finds the node, and hands the node to a pack or library
 * writer according to its node type. Each writer builds the XML through the base class's composite
 * helpers, using formatters built from the package, node and versions. It writes the result with a
 * single timestamp taken once per request. The path layout is the one
 * ManagedUpdateSiteURLFormatter produces.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.managed;

import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersion;
import com.privavik.pulse.installer.model.delivery.PublicRepository;
import com.privavik.pulse.server.delivery.ws.common.BundledDeliveryPackageUtil;
import com.privavik.pulse.server.delivery.ws.marketplace.AbstractMarketplaceCompositeUpdateSiteServlet;
import com.privavik.pulse.server.delivery.ws.marketplace.common.NodeService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.SecureCatalogNode;
import com.privavik.pulse.server.delivery.ws.marketplace.search.ISecureCatalogNodeSearch;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

public class MarketplaceCompositeUpdatesiteServlet extends AbstractMarketplaceCompositeUpdateSiteServlet {
	
	/**
	 * These are the keys of the parameter map built by getPathParameters.
	 */
	private static final String SOFTWARE_ID = "softwareId";
	private static final String VERSION = "version";
	private static final String GUID = "guid";
	protected static final String MARKETPLACE_GUID = "marketplace_guid";
	private static final String E_VERSION = "eversion";
	
	private static final long serialVersionUID = 1645956794526842868L;

	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
		// Only the last path segment decides whether the request is served; a missing path or any
		// other file name gets 404.
		String lastSegment = req.getPathInfo() == null ? null : new Path( req.getPathInfo() ).lastSegment();
		if ( "compositeContent.xml".equals( lastSegment ) || "compositeArtifacts.xml".equals( lastSegment ) ) {
			processRequest( req, resp );
		} else {
			resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
		}
	}

	private void processRequest( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
		// A null map means getPathParameters has already set 404, so nothing more is written.
		Map<String, String> params = this.getPathParameters( req, resp );
		if ( params == null ) {
			return;
		}
		
		String id = params.get( SOFTWARE_ID );
		String version = params.get( VERSION );
		SecureCatalogNode node = null;
		BundledDeliveryPackage bdp = null;
		// One transaction serves the package, Eclipse-version and node lookups. It is unlocked in
		// the finally block on every exit from them, including the early 404 returns.
		ModelTransaction transaction = new ModelTransaction();
		Version eclipseVersion = null;
		try {
			// The package is looked up by the GUID and version path segments. A missing package,
			// or one without a latest version, gets 404, since sendPackNodeSite reads the latest
			// version's public repositories.
			bdp = BundledDeliveryPackageUtil.getDeliveryPackage( params.get( GUID), version );
			if ( bdp == null ) {
				resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
				return;
			}
			if ( bdp.getLatestVersion() == null ) {
				resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
				return;
			}
			
			eclipseVersion = getEclipsePackageVersion( bdp, params, transaction );
						
			ISecureCatalogNodeSearch searchService = getNodeSearch( transaction, eclipseVersion, params );
			node = searchService.searchFor( id );
			if ( node== null ) {
				resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
				return;
			}
		} catch ( Exception e ) {
			Logger.getLogger( this.getClass().getName() ).log( Level.WARNING, "Can not find installable roots for node " + id, e );
			resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			return;
		} finally {
			transaction.unlock();
		}
		// Only software-pack and library nodes are written. The casts rely on the node's parent
		// and exposed item matching its type.
		switch ( node.getNodeType() ) {
			case SOFTWARE_PACK: {
				sendPackNodeSite( 
						req, 
						resp, 
						bdp,
						params.get( MARKETPLACE_GUID ),
						(SoftwarePackVersion) node.getParent(), 
						(ExposedSoftware) node.getExposedItem(), 
						node.getInstallableRoot(), 
						node, version, eclipseVersion );
			}
			break;
			case LIBRARY: {
				sendLibraryNodeSite( req, resp, bdp, params.get( MARKETPLACE_GUID ), (ThirdPartyLibraryVersion) node.getParent(), (ThirdPartyLibrarySoftwareExposedIU) node.getExposedItem(), node, version, eclipseVersion );
			}
			break;
		}
	}

	/**
	 * Loads the package again from the same parameters and returns null when the version or the
	 * package is missing; otherwise the search uses the Eclipse version resolved in
	 * processRequest.
	 */
	private ISecureCatalogNodeSearch getNodeSearch( ModelTransaction transaction, Version eclipseVersion, Map<String, String> params ) {
		String version = params.get( VERSION );
		if ( version == null ) {
			return null;
		}
		BundledDeliveryPackage deliveryPackage = BundledDeliveryPackageUtil.getDeliveryPackage( params.get( GUID ), version );
		if ( deliveryPackage == null ) {
			return null;
		}
		
		return new ManagedNodeSearch( transaction, deliveryPackage, eclipseVersion );
	}

	private void sendLibraryNodeSite( 
			HttpServletRequest req, 
			HttpServletResponse resp, 
			BundledDeliveryPackage bdp,
			String marketplaceguid,
			ThirdPartyLibraryVersion softwareVersion,
			ThirdPartyLibrarySoftwareExposedIU exposedIU,
			SecureCatalogNode node, String version, Version eclipseVersion ) throws IOException {
		// For library nodes, only the content file uses the metadata formatter; the artifacts file
		// needs just the library version plus the server name and port.
		String lastSegment = new Path( req.getPathInfo() ).lastSegment();
		long timestamp = System.currentTimeMillis();
		if ( "compositeContent.xml".equals( lastSegment ) ) {
			MarketplaceNodeMetaSoftwareFormatter repositoryFormatter = new MarketplaceNodeMetaSoftwareFormatter( bdp, marketplaceguid, version, node, eclipseVersion );
			writeResponse( resp, timestamp, getLibraryCompositeContents( softwareVersion, timestamp, req.getServerName(), req.getServerPort(), repositoryFormatter ) );
		} else if ( "compositeArtifacts.xml".equals( lastSegment ) ) {
			writeResponse( resp, timestamp, getLibraryCompositeArtifacts( softwareVersion, timestamp, req.getServerName(), req.getServerPort() ) );
		}
	}
	
	private void sendPackNodeSite( 
			HttpServletRequest req, 
			HttpServletResponse resp, 
			BundledDeliveryPackage bdp, 
			String marketplaceguid,
			SoftwarePackVersion softwareVersion, 
			ExposedSoftware exposedSoftware, 
			InstallableRoot selectedRoot, 
			SecureCatalogNode node, String version, Version eclipseVersion ) throws IOException {
		String lastSegment = new Path( req.getPathInfo() ).lastSegment();
		long timestamp = System.currentTimeMillis();
		// The latest package version supplies the public repositories for both files, and a null
		// array counts as zero repositories.
		BundledDeliveryPackageVersion deliveryPackageVersion = bdp.getLatestVersion();
		if ( "compositeContent.xml".equals( lastSegment ) ) {

			// Public repository URIs are collected into a set, which is handed to the composite
			// builder.
			Set<URI> internalRepositories = new HashSet<URI>();
			if ( deliveryPackageVersion.getPublicRepositories() != null ) {
				for ( PublicRepository publicRepository : deliveryPackageVersion.getPublicRepositories() ) {
					internalRepositories.add( publicRepository.getUri() );
				}
			}
			
			MarketplaceNodeUpdateSiteFormatter repositoryContentFormatter = new MarketplaceNodeUpdateSiteFormatter( softwareVersion );
			MarketplaceNodeMetaSoftwareFormatter repositoryMetaFormatter = new MarketplaceNodeMetaSoftwareFormatter( bdp, marketplaceguid, version, node, eclipseVersion );
			
			// The child count for the content file is the root's metadata entries, plus one more
			// entry, plus each public repository; for example, 2 metadata entries and 3
			// repositories give 6.
			int metadataSize = selectedRoot.getMetadata()!=null ? selectedRoot.getMetadata().size() : 0;
			int publicRepositoriesSize = deliveryPackageVersion.getPublicRepositories()==null ? 0 : deliveryPackageVersion.getPublicRepositories().length;
			String content = getSoftwareCompositeContents( exposedSoftware.getName(), timestamp, metadataSize + 1 + publicRepositoriesSize, selectedRoot, internalRepositories, repositoryContentFormatter, repositoryMetaFormatter );
			
			writeResponse( resp, timestamp, content );
		} else if ( "compositeArtifacts.xml".equals( lastSegment ) ) {
			// The artifacts count leaves out that extra entry, so 2 metadata entries and 3
			// repositories give 5.
			int metadataSize = ( selectedRoot.getMetadata()!=null ? selectedRoot.getMetadata().size() : 0 ) + ( deliveryPackageVersion.getPublicRepositories()==null ? 0 : deliveryPackageVersion.getPublicRepositories().length );

			Set<URI> repositoryURLs = new HashSet<URI>();
			if ( deliveryPackageVersion.getPublicRepositories() != null ) {
				for ( PublicRepository publicRepository : deliveryPackageVersion.getPublicRepositories() ) {
					repositoryURLs.add( publicRepository.getUri() );
				}
			}
			MarketplaceNodeUpdateSiteFormatter repositoryUrlFormatter = new MarketplaceNodeUpdateSiteFormatter( softwareVersion );
			
			String content = getSoftwareCompositeArtifacts( 
					exposedSoftware.getName(), 
					timestamp, 
					metadataSize, 
					selectedRoot, 
					repositoryURLs,
					repositoryUrlFormatter );
			
			writeResponse( resp, timestamp, content );
		}
	}

	/**
	 * Splits a path of the form /guid[_marketplace]/version/nodeId[/eversion]/file. For example,
	 * /abc_mp/1.0.0/n42/4.7.0/compositeContent.xml gives guid abc, marketplace mp, version 1.0.0,
	 * softwareId n42 and eversion 4.7.0; without the eversion segment, eversion stays null. A path
	 * shorter than two characters, or one missing the slash after the GUID, the version or the
	 * node id, sets 404 and returns null.
	 */
	private Map<String, String> getPathParameters( HttpServletRequest req, HttpServletResponse resp ) {
		Map<String, String> map = new HashMap<String, String>();
		String pathInfo = req.getPathInfo();
		if ( pathInfo == null || pathInfo.length() < 2 ) {
			resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
			return null;
		}
		int index = pathInfo.indexOf( '/', 1 );
		if ( index == -1 ) {
			resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
			return null;
		}
		
		int indexW = pathInfo.indexOf( '/', index+1 );
		if ( indexW == -1 ) {
			resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
			return null;
		}

		String eversion = null;
		int indexE = pathInfo.indexOf( '/', indexW+1 );
		if ( indexE != -1 ) {
			int indexEnd = pathInfo.indexOf( '/', indexE+1 );
			if ( indexEnd != -1 ) {
				eversion = pathInfo.substring( indexE + 1, indexEnd );
			}
		}

		String version = pathInfo.substring( index + 1, indexW );
		String uuid = getPackageGuid( pathInfo, index );
		map.put( GUID, uuid );
		
		String marketplaceGUID = getMarketplaceGuid( pathInfo, index );
		// Without a marketplace id in the path, the package's own marketplace GUID is used, and
		// the key is left out when neither source gives one.
		if ( marketplaceGUID == null ) {
			BundledDeliveryPackage deliveryPackage = BundledDeliveryPackageUtil.getDeliveryPackage( uuid, version );
			if ( deliveryPackage != null ) {
				marketplaceGUID = deliveryPackage.getMarketplaceGUID();
			}
		}
		if ( marketplaceGUID != null ) {
			map.put( MARKETPLACE_GUID, marketplaceGUID );
		}
		map.put( VERSION, version );
		map.put( E_VERSION, eversion );
		
		// The node id is the segment after the version, read from the remainder that starts at the
		// version's closing slash.
		String string = pathInfo.substring( indexW );
		int indexSubStringEnd = string.indexOf( '/', 1 );
		if ( indexSubStringEnd == -1 ) {
			resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
			return null;
		}
		String nodeId = string.substring( 1, indexSubStringEnd );
		map.put( SOFTWARE_ID, nodeId );
		
		return map;
	}

	/**
	 * Returns the text before the first underscore of the first segment, or the whole segment when
	 * it has none.
	 */
	private String getPackageGuid( String pathInfo, int index ) {
		String result = null;
		String guidString = pathInfo.substring( 1, index );
		if ( guidString.contains( "_" ) ) {
			result = guidString.substring( 0, guidString.indexOf( "_" ) );
		} else {
			result = guidString;
		}
		return result;
	}

	/**
	 * Returns the text after the first underscore of the first segment, so a_b_c gives b_c;
	 * returns null when there is no underscore.
	 */
	private String getMarketplaceGuid( String pathInfo, int index ) {
		String result = null;
		String guidString = pathInfo.substring( 1, index );
		if ( guidString.contains( "_" ) ) {
			result = guidString.substring( guidString.indexOf( "_" ) + 1 );
		}
		return result;
	}
	
	/**
	 * Prefers the restricted Eclipse version that NodeService derives from the best version of the
	 * package's primary pack. Only when that yields null is the eversion path segment parsed, and
	 * OSGi parseVersion throws IllegalArgumentException on a malformed segment.
	 */
	private Version getEclipsePackageVersion( BundledDeliveryPackage bdp, Map<String, String> params, ModelTransaction transaction ) {
		SoftwarePackVersion eclipseVersion = 
				NodeService.getRestrictedEclipseVersion( 
						NodeService.determineBestVersionOf( 
								bdp.getPrimaryPackID(), 
								null, 
								bdp, 
								transaction ), 
						bdp, 
						transaction );
		if ( eclipseVersion != null ) {
			return eclipseVersion.getVersion();
		}
		return Version.parseVersion( params.get( E_VERSION ) );
	}
}
