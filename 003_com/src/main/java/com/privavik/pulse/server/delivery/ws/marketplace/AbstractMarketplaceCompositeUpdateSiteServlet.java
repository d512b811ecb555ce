/*
 * Builds p2 composite repository descriptors as XML strings and sends them over HTTP for
 * subclasses to serve. All four builders share one shape: a repository element with a name, a
 * composite artifact or metadata repository type, a single p2.timestamp property, and a children
 * list of child location entries. writeResponse then encodes the finished string as UTF-8 and
 * writes it with its headers. The software builders take their child locations from an installable
 * root, extra URIs and a formatter, while the library builders derive them from a library
 * version's dependencies. The class holds no state besides serialVersionUID, so the builders can
 * be called in any order.
 */
package com.privavik.pulse.server.delivery.ws.marketplace;

import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.LocalUpdateSite;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryDependency;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.marketplace.common.ISecureCatalogURLFormatter;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.MarketplaceNodeUpdateSiteFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Set;
import java.util.SortedSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.URIUtil;

public abstract class AbstractMarketplaceCompositeUpdateSiteServlet extends HttpServlet {

	private static final long serialVersionUID = -7522189126982243010L;

	protected void writeResponse(HttpServletResponse resp, long timestamp,
			String response) throws IOException {
		// The body is encoded first so that the Content-Length below counts bytes, not characters;
		// a name containing "é" adds 2 bytes per such character but only 1 to the string length.
		byte[] buffer = response.getBytes("UTF-8");
		// setDateHeader takes timestamp as epoch milliseconds, and all headers are set before the
		// output stream is obtained and written, so they go out ahead of the body.
		resp.setDateHeader("Last-Modified", timestamp);
		resp.setContentLength(buffer.length);
		resp.setContentType("text/xml");
		OutputStream output = resp.getOutputStream();
		output.write(buffer);
		output.flush();
	}

	/**
	 * Lists the artifact children of a software composite: one child per artifact site of root, in
	 * the root's iteration order, followed by each unmapped URI. The size attribute is written as
	 * passed in substitutedChildrenCount, not counted from the entries appended here. A null
	 * artifact collection is skipped, but unmappedChildren is iterated directly and must be
	 * non-null, empty when there are none.
	 */
	@SuppressWarnings("unchecked")
	protected String getSoftwareCompositeArtifacts(String name,
			long timestamp, int substitutedChildrenCount, InstallableRoot root, Set<URI> unmappedChildren, MarketplaceNodeUpdateSiteFormatter formatter) {
		StringBuilder compositeResponse = new StringBuilder();
		compositeResponse
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <repository name=\"");
		compositeResponse.append(name);
		compositeResponse
				.append("\" type=\"org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository\" version=\"1.0.0\">");
		compositeResponse.append("<properties size=\"1\">");
		compositeResponse.append("<property name=\"p2.timestamp\" value=\"");
		compositeResponse.append(timestamp).append("\"/>");
		compositeResponse.append("</properties>");
		compositeResponse.append("<children size=\"").append(
				substitutedChildrenCount).append("\">");

		if (root.getArtifacts() != null) {
			for (LocalUpdateSite localUpdateSite : root.getArtifacts()) {
				String url = formatter.getURL(localUpdateSite);
				compositeResponse.append("<child location=\"").append(url).append("\"/>");
			}
		}
		
		for (URI uri : unmappedChildren) {
			// URIUtil.toUnencodedString writes the URI with its percent-escapes decoded, so a path
			// holding "a%20b" is emitted as "a b".
			compositeResponse.append("<child location=\"").append(URIUtil.toUnencodedString(uri)).append("\"/>");
		}
		
		compositeResponse.append("</children></repository>");
		return compositeResponse.toString();
	}
	
	/**
	 * Metadata counterpart of getSoftwareCompositeArtifacts: the same header with the metadata
	 * repository type, one child per metadata site of root, then the unmapped URIs, then the
	 * catalog URL. With two metadata sites and one unmapped URI it emits four child entries, while
	 * size still shows substitutedChildrenCount as passed.
	 */
	@SuppressWarnings("unchecked")
	protected String getSoftwareCompositeContents(String name, long timestamp,
			int substitutedChildrenCount, InstallableRoot root, Set<URI> unmappedChildren, MarketplaceNodeUpdateSiteFormatter formatter, ISecureCatalogURLFormatter catalogFormatter) {
		StringBuilder compositeResponse = new StringBuilder();
		compositeResponse
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <repository name=\"");
		compositeResponse.append(name);
		compositeResponse
				.append("\" type=\"org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository\" version=\"1.0.0\">");
		compositeResponse.append("<properties size=\"1\">");
		compositeResponse.append("<property name=\"p2.timestamp\" value=\"");
		compositeResponse.append(timestamp).append("\"/>");
		compositeResponse.append("</properties>");
		compositeResponse.append("<children size=\"").append(
				substitutedChildrenCount).append("\">");

		if (root.getMetadata() != null) {
			for (LocalUpdateSite localUpdateSite : root.getMetadata()) {
				String url = formatter.getURL(localUpdateSite);
				compositeResponse.append("<child location=\"").append(url).append("\"/>");
			}
		}
		
		for (URI uri : unmappedChildren) {
			compositeResponse.append("<child location=\"").append(URIUtil.toUnencodedString(uri)).append("\"/>");
		}
		
		//don't forget the software catalog in the end
		String contentsUrl = catalogFormatter.getURL();
		// The catalog child is appended unconditionally and last, so it is present even when root
		// has no metadata and there are no unmapped URIs.
		compositeResponse.append("<child location=\"").append(contentsUrl).append("\"/>");
		
		compositeResponse.append("</children></repository>");
		return compositeResponse.toString();
	}
	
	/**
	 * Builds a library's composite metadata with its own child count: size is the number of pack
	 * dependencies plus the number of third-party dependencies plus 2. For two pack dependencies
	 * and one third-party dependency that gives 5, matching the entries appended: three dependency
	 * sites, the catalog and the library's own site. A null dependency collection counts as zero
	 * and adds no children.
	 */
	@SuppressWarnings("unchecked")
	protected String getLibraryCompositeContents(
			ThirdPartyLibraryVersion libraryVersion, long timestamp, String contentsId,
			int substitutedChildrenCount, ISecureCatalogURLFormatter formatter) {
		StringBuilder compositeResponse = new StringBuilder();
		compositeResponse
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <repository name=\"");
		compositeResponse.append(libraryVersion.getTitle());
		compositeResponse
				.append("\" type=\"org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository\" version=\"1.0.0\">");
		compositeResponse.append("<properties size=\"1\">");
		compositeResponse.append("<property name=\"p2.timestamp\" value=\"");
		compositeResponse.append(timestamp).append("\"/>");
		compositeResponse.append("</properties>");
		int childrenNumber = 0;
		if(libraryVersion.getPackDependencies() != null) {
			childrenNumber += libraryVersion.getPackDependencies().size();
		}
		if(libraryVersion.getThirdPartyDependencies() != null) {
			childrenNumber += libraryVersion.getThirdPartyDependencies().size();
		}
		compositeResponse.append("<children size=\"").append(
				2+childrenNumber).append("\">");

		if(libraryVersion.getPackDependencies() != null) {
			for(SoftwarePackDependency pack: libraryVersion.getPackDependencies()) {
				
				// Each dependency points at the download site of its id, pinned to the maximum of
				// its range; a range with maximum 2.0.0 yields the DLSITE URL for the id followed
				// by "/2.0.0".
				String packDeliveryUrl = DeliveryURLService.getURLTo(WSType.DLSITE, pack.getId());
				packDeliveryUrl += "/"+pack.getRange().getMaximum().toString();
				
				compositeResponse.append("<child location=\"").append(packDeliveryUrl).append("\"/>");
			}
		}
		
		if(libraryVersion.getThirdPartyDependencies() != null) {
			for(ThirdPartyLibraryDependency library: libraryVersion.getThirdPartyDependencies()) {
				
				String libUrl = DeliveryURLService.getURLTo(WSType.DLSITE, library.getId());
				libUrl += "/"+library.getRange().getMaximum().toString();
				
				compositeResponse.append("<child location=\"").append(libUrl).append("\"/>");
			}
		}
		
		//don't forget software catalog
		String contentsUrl = formatter.getURL();
		compositeResponse.append("<child location=\"").append(contentsUrl).append("\"/>");
		//don't forget "self" definition
		String selfUrl = DeliveryURLService.getURLTo(WSType.DLSITE, libraryVersion.getId());
		selfUrl += "/"+libraryVersion.getVersion().toString();
		compositeResponse.append("<child location=\"").append(selfUrl).append("\"/>");
		
		compositeResponse.append("</children></repository>");
		return compositeResponse.toString();
	}
	
	/**
	 * Artifact counterpart of getLibraryCompositeContents: the same dependency children and self
	 * site, but no catalog child, so size is the dependency count plus 1. Two pack dependencies
	 * and one third-party dependency give 4 entries.
	 */
	@SuppressWarnings("unchecked")
	protected String getLibraryCompositeArtifacts(
			ThirdPartyLibraryVersion libraryVersion, long timestamp, String contentsId,
			int substitutedChildrenCount) {
		StringBuilder compositeResponse = new StringBuilder();
		compositeResponse
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <repository name=\"");
		compositeResponse.append(libraryVersion.getTitle());
		compositeResponse
				.append("\" type=\"org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository\" version=\"1.0.0\">");
		compositeResponse.append("<properties size=\"1\">");
		compositeResponse.append("<property name=\"p2.timestamp\" value=\"");
		compositeResponse.append(timestamp).append("\"/>");
		compositeResponse.append("</properties>");
		int childrenNumber = 0;
		if(libraryVersion.getPackDependencies() != null) {
			childrenNumber += libraryVersion.getPackDependencies().size();
		}
		if(libraryVersion.getThirdPartyDependencies() != null) {
			childrenNumber += libraryVersion.getThirdPartyDependencies().size();
		}
		compositeResponse.append("<children size=\"").append(
				1+childrenNumber).append("\">");

		if(libraryVersion.getPackDependencies() != null) {
			for(SoftwarePackDependency pack: libraryVersion.getPackDependencies()) {
				
				String packDeliveryUrl = DeliveryURLService.getURLTo(WSType.DLSITE, pack.getId());
				packDeliveryUrl += "/"+pack.getRange().getMaximum().toString();
				
				compositeResponse.append("<child location=\"").append(packDeliveryUrl).append("\"/>");
			}
		}
		
		if(libraryVersion.getThirdPartyDependencies() != null) {
			for(ThirdPartyLibraryDependency library: libraryVersion.getThirdPartyDependencies()) {
				
				String libUrl = DeliveryURLService.getURLTo(WSType.DLSITE, library.getId());
				libUrl += "/"+library.getRange().getMaximum().toString();
				
				compositeResponse.append("<child location=\"").append(libUrl).append("\"/>");
			}
		}
		
		//don't forget "self" definition
		String selfUrl = DeliveryURLService.getURLTo(WSType.DLSITE, libraryVersion.getId());
		selfUrl += "/"+libraryVersion.getVersion().toString();
		compositeResponse.append("<child location=\"").append(selfUrl).append("\"/>");
		
		compositeResponse.append("</children></repository>");
		return compositeResponse.toString();
	}
	
}
