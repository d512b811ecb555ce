/*
 * Handles a request that lists dependency URIs and maps each URI to a site directory under the
 * data directory, either inside a pack or inside a third-party library. When every site that
 * resolves already has a readable rcpids.xml, the response is built from those caches. Otherwise a
 * DiscoverRcpIDsJob is scheduled for the uncached sites, and the response carries only the
 * discovering flag, so the client has to ask again later. URIs that cannot be resolved are logged
 * and skipped.
 */
package com.privavik.pulse.server.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsRequest;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsResponse;
import com.privavik.pulse.common.delivery.ws.rcp.RcpCache;
import com.privavik.pulse.server.delivery.ws.DeliveryURLService;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.model.ModelTransaction;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.URIUtil;

public class DiscoverRcpIDsServlet
		extends
		DeliveryWebServiceServlet<DiscoverRcpIDsRequest, DiscoverRcpIDsResponse> {

	/**
	 * The cache file name is shared with DiscoverRcpIDsJob, which writes the file into each site
	 * directory.
	 */
	public static final String RCPIDS_XML = "rcpids.xml";

	private static final long serialVersionUID = -5056672052918902921L;

	public DiscoverRcpIDsServlet() {
		super(DiscoverRcpIDsRequest.class);
	}

	@Override
	protected DiscoverRcpIDsResponse invoke(DiscoverRcpIDsRequest request)
			throws Exception {
		DiscoverRcpIDsResponse response = new DiscoverRcpIDsResponse();

		// base URL of the delivery site, used to internalize dependency URIs
		IPath internalizedURLBase = new Path(DeliveryURLService.getURLTo(
				WSType.DLSITE, "/"));

		// Relies on RcpCache being comparable, since the TreeSet has no comparator.
		SortedSet<RcpCache> cachesFound = new TreeSet<RcpCache>();
		SortedSet<File> discoverOnTheseSites = new TreeSet<File>();
		for (URI dependencyURI : request.getDependencyURIs()) {
			IPath dependency = new Path(URIUtil.toUnencodedString(dependencyURI));

			// internalize the URL before proceeding
			if (internalizedURLBase.isPrefixOf(dependency)) {
				dependency = dependency.makeRelativeTo(internalizedURLBase);
			}

			// resolve the site, first determine if we're talking about a pack
			// site or not
			File site;
			// The first segment is looked up among the known pack ids; any other value is treated
			// as a library id.
			if (ModelCache.getInstance().getPacks()
					.containsKey(dependency.segment(0))) {
				site = calculatePackFile(dependency);
			} else {
				site = calculateLibraryFile(dependency);
			}

			// couldn't resolve the site
			if (site == null) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								"The URI "
										+ dependency.toString()
										+ " is not a valid extra software URI");
				continue;
			}

			RcpCache cache = getRcpCache(site);
			if (cache != null) {
				cachesFound.add(cache);
			} else {
				discoverOnTheseSites.add(site);
			}
		}

		// An empty URI list, or one where no URI resolves, also lands here and yields an empty
		// response with discovering set to false.
		if (discoverOnTheseSites.isEmpty()) {
			// nothing to discover, everything is already in the cache
			for (RcpCache cache : cachesFound) {
				response.includeFrom(cache);
			}
			response.setDiscovering(false);
			return response;
		} else {
			// discover the IDs
			DiscoverRcpIDsJob job = new DiscoverRcpIDsJob(discoverOnTheseSites,
					request)
					;
			// schedule returns at once; the scan runs in the background.
			job.schedule();
			response.setDiscovering(true);
			return response;
		}
	}

	/**
	 * Returns null when no cache file exists. If the file cannot be unmarshalled it is deleted, so
	 * the next request schedules rediscovery.
	 */
	public static RcpCache getRcpCache(File site) {
		File descriptorFile = new File(site, RCPIDS_XML);
		if (!descriptorFile.isFile())
			return null;
		else {
			try {
				RcpCache cache = DeliveryMarshaller.getInstance()
						.unmarshalFromFile(RcpCache.class, descriptorFile, false);
				return cache;
			} catch (DeliverySerializationException e) {
				DeliveryLog.io().log(
						Level.WARNING,
						"Unable to read cache from "
								+ descriptorFile.toString(), e);
				descriptorFile.delete();
				return null;
			}
		}
	}

	/**
	 * Uses the layout third-party/<id>/<version>/site; a path with fewer than two segments
	 * resolves to null.
	 */
	private File calculateLibraryFile(IPath dependency) {
		String id = dependency.segment(0);
		String version = dependency.segment(1);
		if (isNullOrEmpty(id, version)) {
			return null;
		}

		File libDir = new File(ModelTransaction.getDataDirectory(),
				"third-party/" + id + "/" + version + "/site");
		// Rejects ids or versions such as ".." whose canonical path would fall outside the
		// third-party directory.
		if (!isInside(new File(ModelTransaction.getDataDirectory(),
				"third-party"), libDir)) {
			return null;
		}
		if (!libDir.exists()) {
			Logger.getLogger(getClass().getName()).log(
					Level.WARNING,
					"library [" + id + "] version [" + version
							+ "] does not have update site contents.");
			return null;
		}

		return libDir;
	}

	/**
	 * For example, "acme/2.1/sub" maps to packs/acme/v2.1/updatesite/sub, and "acme/2.1" maps to
	 * the updatesite directory itself.
	 */
	private File calculatePackFile(IPath dependency) {
		String packId = dependency.segment(0);
		String version = dependency.segment(1);
		String path = dependency.removeFirstSegments(2).toString();
		if (isNullOrEmpty(packId, version)) {
			return null;
		}

		File packDir = new File(ModelTransaction.getDataDirectory(), "packs/"
				+ packId + "/v" + version + "/updatesite/");
		if (!isInside(new File(ModelTransaction.getDataDirectory(), "packs"),
				packDir)) {
			return null;
		}
		if (!packDir.exists()) {
			Logger.getLogger(getClass().getName()).log(
					Level.WARNING,
					"pack [" + packId + "] version [" + version
							+ "] does not have update site contents.");
			return null;
		}

		if (isNullOrEmpty(path)) {
			return packDir;
		} else {
			File site = new File(packDir, path);
			// The extra path is checked against the pack directory as well, because it comes
			// straight from the request URI.
			if (!isInside(packDir, site)) {
				return null;
			}
			return site.exists() ? site : null;
		}
	}

	/**
	 * A trailing separator is added to the base so that "packs2" does not count as inside "packs";
	 * the base itself is not inside itself, and any IOException gives false.
	 */
	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True as soon as any argument is null or empty; with no arguments it returns false.
	 */
	private boolean isNullOrEmpty(String... param) {
		for (String string : param) {
			if (string == null || string.length() == 0)
				return true;
		}
		return false;
	}
}
