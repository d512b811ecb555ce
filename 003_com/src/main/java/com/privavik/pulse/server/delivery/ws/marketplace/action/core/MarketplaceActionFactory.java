/*
 * Maps a request path to one of a fixed list of marketplace action classes and builds a configured
 * instance of it. Each class in the actions array carries a MarketplacePath annotation whose
 * patterns are matched against the path, where a '%' in a pattern marks one path segment taken as
 * a parameter. getManagedAction finds the class through getActionClass and instantiates it. It
 * then hands the instance the matched pattern from getSelectedPath, the parameter from
 * getPathParameter, the request parameters and the caller's package, policy, software set and
 * versions. getActionClass and getSelectedPath share the same prefix-and-suffix rule, so a change
 * to it must be made in both.
 */
package com.privavik.pulse.server.delivery.ws.marketplace.action.core;

import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwarePolicy;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSet;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.action.ManagedCatalogsMarketplaceAction;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.action.ManagedCategoryMarketplaceAction;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.action.ManagedFeaturedMarketplaceAction;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.action.ManagedMarketsMarketplaceAction;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.action.ManagedNodeMarketplaceAction;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.action.ManagedRecentMarketplaceAction;
import com.privavik.pulse.server.delivery.ws.marketplace.managed.action.ManagedSearchMarketplaceAction;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.Version;

public class MarketplaceActionFactory {
	
	/**
	 * Marks an on-demand request when found anywhere in the servlet path info, not only as a whole
	 * segment.
	 */
	private final static String ONDEMAND = "ondemand";
	
	/**
	 * Searched in this order, and the first class with a matching pattern wins, so a broad pattern
	 * placed early would hide later ones. Every class here must carry MarketplacePath, since the
	 * matchers call its members without a null check.
	 */
	private static Class<? extends MarketplaceAction>[] actions = new Class[]{
		ManagedCatalogsMarketplaceAction.class,
		ManagedMarketsMarketplaceAction.class,
		ManagedNodeMarketplaceAction.class,
		ManagedCategoryMarketplaceAction.class,
		ManagedFeaturedMarketplaceAction.class,
		ManagedSearchMarketplaceAction.class,
		ManagedRecentMarketplaceAction.class
	};
	
	/**
	 * Returns null when no managed class matches the path, or when creating or setting up the
	 * instance throws, including when the class is not a ManagedMarketplaceAction; such a failure
	 * is logged as a warning.
	 */
	public static MarketplaceAction getManagedAction(String path,
			BundledDeliveryPackage bundledPackage,
			SecureCatalogSoftwarePolicy policy,
			SecureCatalogSoftwareSet softwareSet, Version version,
			Version eclipseVersion, String marketplaceId,
			HttpServletRequest request) {
		ManagedMarketplaceAction action = null;
		Map requestParameters = new HashMap();
		Enumeration parameterNames = request.getParameterNames();
		String pathInfo = request.getPathInfo();
		// Only one value per parameter name is kept, since getParameter returns a single value
		// even for a multi-valued name.
		while (parameterNames.hasMoreElements()) {
			String paramName = (String) parameterNames.nextElement();
			requestParameters.put(paramName, request.getParameter(paramName));
		}
		try {
			Class<? extends MarketplaceAction> actionClass = getActionClass(path, true);
			if(actionClass!= null){
				action = (ManagedMarketplaceAction) actionClass.newInstance();
				action.setSelectedPath(getSelectedPath(path));
				action.setPathParameter(getPathParameter(path,actionClass));
				action.setRequestParameters(requestParameters);
				action.setVersion(version);
				action.setBundledDeliveryPackage(bundledPackage);
				action.setSecurity(policy);
				action.setSoftwareSet(softwareSet);
				action.setEclipseVersionParameter(eclipseVersion);
				action.setMarketplaceId(marketplaceId);
				action.setOndemand(pathInfo.contains(ONDEMAND));
			}
		} catch (Exception e) {
			Logger.getLogger(MarketplaceActionFactory.class.getName()).log(
					Level.WARNING, "Can not get action for " + path, e);
			action = null;
		}
		return action;
	}

	/**
	 * Returns the first class in the actions array whose managed flag equals the argument and one
	 * of whose patterns matches the path, or null. A pattern without '%' must equal the path
	 * exactly. For a pattern such as "node/%/info", the store "node/" must prefix the path; for
	 * "node/42/info" the rest "42/info" is cut at its first slash to "/info", which must equal the
	 * end "/info". A rest with no slash matches only a pattern ending in '%'.
	 */
	public static Class<? extends MarketplaceAction> getActionClass(String path,boolean managed) {
		Class<? extends MarketplaceAction> result = null;
		for (Class<? extends MarketplaceAction> actionClass : actions) {
			MarketplacePath marketAnnotation = actionClass.getAnnotation(MarketplacePath.class);
			boolean actionManagedValue = marketAnnotation.managed();
			if((actionManagedValue && managed) || (!actionManagedValue && !managed)){
				for (String marketPath : marketAnnotation.path()) {
					if (marketPath.contains("%")) {
						// we have an URL parameter here
						int splitPosition = marketPath.lastIndexOf('%');
						String store = marketPath.substring(0, splitPosition);
						if (path.startsWith(store)) {
							String end = marketPath.substring(splitPosition + 1);
							String subPath = path.substring(store.length());
							int slashIndex = subPath.indexOf('/');
							if (slashIndex != -1) {
								subPath = subPath.substring(slashIndex);
								if (path.startsWith(store)
										&& subPath.equals(end)) {
									return actionClass;
								}
							} else {
								// when the marketPath doesn't have any
								// things a the end
								if (path.startsWith(store) && end.isEmpty()) {
									return actionClass;

								}

							}
						}
					} else {
						if (path.equals(marketPath)) {
							return actionClass;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the pattern string itself, '%' included, that the same rule matches first. Unlike
	 * getActionClass, it scans every class without regard to the managed flag.
	 */
	private static String getSelectedPath(String path) {
		String selectedPath = null;
		
		for (Class<? extends MarketplaceAction> actionClass: actions) {
			MarketplacePath marketAnnotation = actionClass.getAnnotation(MarketplacePath.class);
			for (String marketPath : marketAnnotation.path()) {
				if (marketPath.contains("%")) {
					// we have an URL parameter here
					int splitPosition = marketPath.lastIndexOf('%');					
					String store = marketPath.substring(0, splitPosition);
					if (path.startsWith(store)) {
						String end = marketPath.substring(splitPosition+1);
						String subPath = path.substring(store.length());
						int slashIndex = subPath.indexOf('/');
						if (slashIndex != -1) {
							subPath = subPath.substring(slashIndex);
							if (path.startsWith(store) && subPath.equals(end)) {
								return marketPath;
							}
						} else {
								// when the marketPath doesn't have any things a the end
								if (path.startsWith(store) && end.isEmpty()) {
									return marketPath;
								}
								
						}
					}
				} else {
					if (path.equals(marketPath)) {
						return marketPath;
					}
				}
			}
		}
		return selectedPath;
	}
	
	/**
	 * Extracts the '%' segment from the path using only the given class's patterns, returning the
	 * first one found or null. Here the rest after the store is searched for the end text rather
	 * than cut at a slash: with "node/%/info" and "node/42/info", indexOf("/info") is 2, giving
	 * "42". An empty end gives indexOf 0, so the whole rest is returned; for example, "search/%"
	 * with "search/a/b" yields "a/b".
	 */
	public static String getPathParameter(String path, Class<? extends MarketplaceAction> actionClass) {
		String pathParameter = null;
		MarketplacePath marketAnnotation = actionClass.getAnnotation(MarketplacePath.class);
		for (String marketPath : marketAnnotation.path()) {
			if (marketPath.contains("%")) {
				// we have an URL parameter here
				int splitPosition = marketPath.lastIndexOf('%');
				String store = marketPath.substring(0, splitPosition);
				if (path.startsWith(store)) {
					String end = marketPath.substring(splitPosition + 1);
					String subPath = path.substring(store.length());
					int slashIndex = subPath.indexOf(end);
					// Index 0 leaves subPath whole, which is what an empty end needs; -1 means the
					// end text is absent, and the next pattern is tried.
					if (slashIndex > 0) {
						subPath = subPath.substring(0, slashIndex);
					}
					if (slashIndex >= 0) {
						pathParameter = subPath;
						break;
					}
				}
			}
		}
		return pathParameter;
	}

}
