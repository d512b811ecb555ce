package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.model.delivery.BundledWSType;
import com.privavik.pulse.server.delivery.common.DeliveryServerURIsService;
import com.privavik.pulse.server.delivery.ws.portal.ModelCache;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.URIUtil;

/**
 * Provides utility methods to generate URIs from the
 * {@link #getURLTo(WSType, String)} static method.
 * 
 */
public abstract class DeliveryURLService {

	/**
	 * Resolved once at class load from the control server URI, so later changes to that URI are
	 * not seen here.
	 */
	public static final String SERVER_BASE = URIUtil
			.toUnencodedString(DeliveryServerURIsService.getInstance()
					.getControlServerURI());

	/**
	 * Provides a URI that appropriately maps a web service endpoint of a given
	 * type and path
	 * 
	 * @param type
	 *            the type to map to, may not be <code>null</code>
	 * @param relativePath
	 *            the relative path from the given type, may not be
	 *            <code>null</code>
	 * @return the computed URI for the server, type, and path
	 */
	public static String getURLTo(WSType type, String relativePath) {
		if (type == null || relativePath == null) {
			throw new IllegalArgumentException(
					"Neither type nor relativePath may be null");
		}

		String baseURI = null;
		// A mapping from the cached server runtime wins over SERVER_BASE plus the type prefix.
		// With no runtime, the fallback is always used.
		ServerRuntime sr = ModelCache.getInstance().getServerRuntime();
		ServerRuntimeWebMapping srwm = null;
		if (sr != null) {
			srwm = sr.getWebMappingFor(type);

			// fall back to the PORTALFULL mapping when no PORTALEND mapping exists
			if (srwm == null && type == WSType.PORTALEND) {
				srwm = sr.getWebMappingFor(WSType.PORTALFULL);
			}
		}
		if (srwm != null) {
			baseURI = srwm.getURI();
		} else {
			baseURI = appendSegment(SERVER_BASE, type.getPrefix());
		}

		return appendSegment(baseURI, relativePath);
	}

	private static String appendSegment(String baseURI, String segment) {
		baseURI = baseURI.trim();
		segment = segment.trim();

		if (segment.equals("/")) {
			// special case to treat a segment of "/" to mean that a
			// trailing slash is to be present on the return URI.
			return (baseURI.endsWith("/")) ? baseURI : baseURI + "/";
		} else if (baseURI.endsWith("/")) {
			if (segment.startsWith("/")) {
				return baseURI + segment.substring(1);
			} else {
				return baseURI + segment;
			}
		} else if (segment.startsWith("/")) {
			return baseURI + segment;
		} else {
			return baseURI + "/" + segment;
		}
	}

	/**
	 * Provides a mapping of {@link BundledWSType} to base paths for inclusion
	 * in an installer package.
	 * 
	 * @return the map, never null
	 */
	public static Map<BundledWSType, String> getBundledMappings() {
		// Passing "/" gives each base path a trailing slash. If two WSTypes map to the same
		// BundledWSType, the later one's entry is kept.
		Map<BundledWSType, String> result = new TreeMap<BundledWSType, String>();
		for (WSType wsType : WSType.values()) {
			result.put(wsType.toBundledWSType(),
					getURLTo(wsType, "/"));
		}
		return result;
	}
}
