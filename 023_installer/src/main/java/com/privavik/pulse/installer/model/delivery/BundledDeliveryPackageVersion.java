/*
 * Describes one version of a delivery package: version numbers, product id, updates URI,
 * repositories, target architectures, metric entities, software entries, component branding,
 * categories and web-service URL mappings. toXML writes the scalar fields as attributes and each
 * collection as a named child section, only when it has content. fromXML rebuilds an instance from
 * such an element: findChild and findChildren locate the sections, and each entry is handed to its
 * own type's fromXML. getWebMappingFor resolves a service URL from an explicit mapping or, failing
 * that, from the host and port of the updates URI.
 */
package com.privavik.pulse.installer.model.delivery;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BundledDeliveryPackageVersion implements Comparable<BundledDeliveryPackageVersion> {
	private String brandedVersion;
	private Version version;
	private String storageAlias;
	/**
	 * Starts empty, and fromXML replaces it only when an "architectures" section is present. Being
	 * a TreeSet, it drops targets that compare equal.
	 */
	private SortedSet<BundledDeliveryPackageVersionTarget> architectures = new TreeSet<BundledDeliveryPackageVersionTarget>();
	/**
	 * Null until set or read from an "artifact-repositories" section.
	 */
	private URI[] uris;
	private PublicRepository[] publicRepositories;
	/**
	 * Read by getRawServerURI, which keeps only its host and port as the base for web-service
	 * URLs.
	 */
	private String updatesURI;
	private String productID;
	private SortedSet<BundledDeliveryPackageMetricEntity> metricEntities = new TreeSet<BundledDeliveryPackageMetricEntity>();
	private SortedSet<BundledDeliveryPackageMetricEntity> optionalMetricEntities = new TreeSet<BundledDeliveryPackageMetricEntity>();
	private Version packVersion;
	private SortedSet<BundledDeliveryPackageVersionSoftware> software = new TreeSet<BundledDeliveryPackageVersionSoftware>();
	/**
	 * These three maps stay null until set or read from XML, so callers of their getters must
	 * handle null.
	 */
	private Map<String, BundledDeliveryPackageComponentBranding> componentBranding;
	private SortedMap<String, BundledDeliveryPackageComponentCategory> componentCategories;
	private Map<BundledWSType, String> webMappings;
	
	public Version getVersion() {
		return version;
	}
	
	public void setVersion(Version version) {
		this.version = version;
	}
	
	public String getBrandedVersion() {
        return brandedVersion;
    }
    public void setBrandedVersion(String brandedVersion) {
        this.brandedVersion = brandedVersion;
    }
    
	public void setStorageAlias(String s) {
		storageAlias = s;
	}

	public String getStorageAlias() {
		return storageAlias;
	}
	
	public SortedSet<BundledDeliveryPackageVersionTarget> getArchitectures() {
		return architectures;
	}
	
	public void setArchitectures(SortedSet<BundledDeliveryPackageVersionTarget> val) {
		architectures = val;
	}

	public URI[] getArtifactRepositories() {
		return uris;
	}
	
	public void setArtifactRepositories(URI[] arr) {
	    uris = arr;
	}
	
	public PublicRepository[] getPublicRepositories() {
		return publicRepositories;
	}

	public void setPublicRepositories(PublicRepository[] arr) {
		publicRepositories = arr;
	}

	/**
	 * Filters architectures by exact, case-sensitive equality of the OS string into a new set. The
	 * set is new, but the target objects in it are the same ones held here.
	 */
	public SortedSet<BundledDeliveryPackageVersionTarget> getTargetsForOS(String os) {
		SortedSet<BundledDeliveryPackageVersionTarget> result = new TreeSet<BundledDeliveryPackageVersionTarget>();
		for (BundledDeliveryPackageVersionTarget t : this.architectures)
			if (t.getOs().equals(os))
				result.add(t);
		
		return result;		
	}
		
	public void setProductID(String productID) {
		this.productID = productID;
	}
	
	public String getProductID() {
		return this.productID;
	}

	public void setCheckForUpdatesURI(String uri) {
		this.updatesURI = uri;	
	}
	
	public SortedSet<BundledDeliveryPackageMetricEntity> getMetricEntities() {
	    return this.metricEntities;
	}
	
	public void setMetricEntities(SortedSet<BundledDeliveryPackageMetricEntity> entities) {
	    this.metricEntities = entities;
	}
	
	public SortedSet<BundledDeliveryPackageMetricEntity> getOptionalMetricEntities() {
        return this.optionalMetricEntities;
    }
    
    public void setOptionalMetricEntities(SortedSet<BundledDeliveryPackageMetricEntity> entities) {
        this.optionalMetricEntities = entities;
    }
	
	public void setPackVersion(Version v) {
		this.packVersion = v;
	}
	
	public Version getPackVersion() {
		return this.packVersion;
	}
	
	public void setSoftware(SortedSet<BundledDeliveryPackageVersionSoftware> software) {
	    this.software = software;
	}
	
	public SortedSet<BundledDeliveryPackageVersionSoftware> getSoftware() {
        return this.software;
	}
	
	/**
	 * The version must be set, because toString is called on it. All other attributes except
	 * packVersion are written unconditionally. Each collection section is emitted only when
	 * non-null and non-empty, so an empty collection round-trips as an absent section.
	 */
	public void toXML(Element node) {
	    node.setAttribute("brandedVersion", brandedVersion);
	    node.setAttribute("version", version.toString());
		node.setAttribute("storageAlias", storageAlias);
		node.setAttribute("productID", productID);
		node.setAttribute("updatesURI", updatesURI);
		if (packVersion != null)
			node.setAttribute("packVersion", packVersion.toString());
		
		if (uris != null && uris.length > 0) {
			Element sect = node.getOwnerDocument()
					.createElement("artifact-repositories");
			node.appendChild(sect);

			for (URI uri : uris) {
				Element element = sect.getOwnerDocument().createElement("uri");
				// Written unencoded so that URIUtil.fromString in fromXML can parse it back into
				// the same URI.
				element.setAttribute("src", URIUtil.toUnencodedString(uri));
				sect.appendChild(element);
			}
		}
		
		if (publicRepositories != null && publicRepositories.length > 0) {
			Element sect = node.getOwnerDocument()
					.createElement("public-repositories");
			node.appendChild(sect);

			for (PublicRepository repo : publicRepositories) {
				Element element = sect.getOwnerDocument().createElement("uri");
				element.setAttribute("src", URIUtil.toUnencodedString(repo.getUri()));
				element.setAttribute("nickname", repo.getNickname());
				sect.appendChild(element);
			}
		}
		
		if (architectures != null && !architectures.isEmpty()) {
			Element arch = node.getOwnerDocument()
				.createElement("architectures");
			node.appendChild(arch);
			
			for (BundledDeliveryPackageVersionTarget t : architectures) {
				Element tg = arch.getOwnerDocument().createElement("target");
				t.toXML(tg);
				arch.appendChild(tg);
			}
		}
		
		if (metricEntities != null && !metricEntities.isEmpty()) {
		    Element metrics = node.getOwnerDocument().createElement("metrics");
		    node.appendChild(metrics);
		    for (BundledDeliveryPackageMetricEntity e: metricEntities) {
		        Element el = metrics.getOwnerDocument().createElement("entity");
		        e.toXML(el);
		        metrics.appendChild(el);
		    }
		}
		
		if (optionalMetricEntities != null && !optionalMetricEntities.isEmpty()) {
            Element metrics = node.getOwnerDocument().createElement("optional-metrics");
            node.appendChild(metrics);
            for (BundledDeliveryPackageMetricEntity e: optionalMetricEntities) {
                Element el = metrics.getOwnerDocument().createElement("entity");
                e.toXML(el);
                metrics.appendChild(el);
            }
        }
		
		if (software != null && !software.isEmpty()) {
		    Element softwareElement = node.getOwnerDocument().createElement("software");
		    node.appendChild(softwareElement);
		    for (BundledDeliveryPackageVersionSoftware s: software) {
		        Element el = softwareElement.getOwnerDocument().createElement("entry");
		        s.toXML(el);
		        softwareElement.appendChild(el);
		    }
		}
		
		if (componentBranding != null && !componentBranding.isEmpty()) {
			Element brandingSect = node.getOwnerDocument().createElement("components");
			node.appendChild(brandingSect);
			// Only the map values are written. fromXML rebuilds the keys from each entry's
			// getId().
			for (BundledDeliveryPackageComponentBranding branding : componentBranding.values()) {
				 Element brandingElement = brandingSect.getOwnerDocument().createElement("component-branding");
				 branding.toXML(brandingElement);
				 brandingSect.appendChild(brandingElement);
			}
		}

		if (componentCategories != null && !componentCategories.isEmpty()) {
			Element sect = node.getOwnerDocument().createElement("component-categories");
			node.appendChild(sect);
			
			for (BundledDeliveryPackageComponentCategory category: componentCategories.values()) {
				Element element = sect.getOwnerDocument().createElement("category");
				category.toXML(element);
				sect.appendChild(element);
			}
		}
		
		if (webMappings != null && !webMappings.isEmpty()) {
			Element prefsSect = node.getOwnerDocument().createElement("web-mappings");
			node.appendChild(prefsSect);
			for (Map.Entry<BundledWSType, String> webMapping: webMappings.entrySet()) {
				Element mappingSect = prefsSect.getOwnerDocument().createElement("mapping");
				// The enum constant's name is written so that BundledWSType.valueOf in fromXML can
				// turn it back into the constant.
				mappingSect.setAttribute("type", webMapping.getKey().name());
				mappingSect.setAttribute("url", webMapping.getValue());
				prefsSect.appendChild(mappingSect);
			}
		}

	}
	
	/**
	 * Attributes that are missing come back from the DOM as empty strings. Sections that are
	 * absent leave the field defaults: empty sets for architectures, metrics and software, and
	 * null for the arrays and maps.
	 */
	public static BundledDeliveryPackageVersion fromXML(Element node) {
		BundledDeliveryPackageVersion result = new BundledDeliveryPackageVersion();

		result.brandedVersion = node.getAttribute("brandedVersion");
		result.version = new Version(node.getAttribute("version"));
		result.storageAlias = node.getAttribute("storageAlias");
		result.updatesURI = node.getAttribute("updatesURI");
		result.productID = node.getAttribute("productID");
		
		if (node.hasAttribute("packVersion"))
			result.packVersion = new Version(node.getAttribute("packVersion"));
		
		Element sect = findChild(node, "architectures");
		if (sect != null) {
			SortedSet<BundledDeliveryPackageVersionTarget> targets = new TreeSet<BundledDeliveryPackageVersionTarget>();
			// Each target is given the partly built result, so it sees only the attributes and
			// packVersion set above, not the sections read after this one.
			for (Element el : findChildren(sect, "target"))
				targets.add(BundledDeliveryPackageVersionTarget.fromXML(result, el));
			
			result.architectures = targets;
		}

		Element artifacts = findChild(node, "artifact-repositories");
		if (artifacts != null) {
		    List<URI> uris = new ArrayList<URI>();
			// An entry whose src fails to parse is logged and skipped, so the array holds only the
			// URIs that parsed. A section with no valid entry yields an empty array rather than
			// null.
			for (Element element : findChildren(artifacts, "uri")) {
				try {
					URI uri = URIUtil.fromString(element.getAttribute("src"));
					uris.add(uri);
				} catch (Exception ex) {
					Logger.getLogger(BundledDeliveryPackageVersion.class.getName()).log(Level.WARNING, "Can not add uri " + element.getAttribute("src"), ex);
				}
			}             
			result.uris = uris.toArray(new URI[uris.size()]);
		}
		
		Element publicRepositories = findChild(node, "public-repositories");
		if (publicRepositories != null) {
			List<PublicRepository> repoList = new ArrayList<PublicRepository>();
			for (Element element : findChildren(publicRepositories, "uri")) {
				try {
					URI uri = URIUtil.fromString(element.getAttribute("src"));
					String nickname = element.getAttribute("nickname");
					repoList.add(new PublicRepository(uri, nickname));
				} catch (Exception ex) {
					Logger.getLogger(BundledDeliveryPackageVersion.class.getName()).log(Level.WARNING, "Can not add uri " + element.getAttribute("src"), ex);
				}
			}             
			result.publicRepositories = repoList.toArray(new PublicRepository[repoList.size()]);
		}

		Element metrics = findChild(node, "metrics");
		if (metrics != null) {
		    SortedSet<BundledDeliveryPackageMetricEntity> entities = new TreeSet<BundledDeliveryPackageMetricEntity>();
		    for (Element el: findChildren(metrics, "entity"))
		        entities.add(BundledDeliveryPackageMetricEntity.fromXML(el));
		    result.metricEntities = entities;
		}
		
		Element optionalMetrics = findChild(node, "optional-metrics");
        if (optionalMetrics != null) {
            SortedSet<BundledDeliveryPackageMetricEntity> entities = new TreeSet<BundledDeliveryPackageMetricEntity>();
            for (Element el: findChildren(optionalMetrics, "entity"))
                entities.add(BundledDeliveryPackageMetricEntity.fromXML(el));
            result.optionalMetricEntities = entities;
        }
        
        Element softwareElement = findChild(node, "software");
        if (softwareElement != null) {
        	SortedSet<BundledDeliveryPackageVersionSoftware> list = new TreeSet<BundledDeliveryPackageVersionSoftware>();
            for (Element el: findChildren(softwareElement, "entry")) {
            	list.add(BundledDeliveryPackageVersionSoftware.fromXML(el));
            }
            result.software = list;
        }

        Element componentsElement = findChild(node, "components");
        if (componentsElement != null) {
        	SortedMap<String, BundledDeliveryPackageComponentBranding> map = new TreeMap<String, BundledDeliveryPackageComponentBranding>();
        	Element[] brandingElements = findChildren(componentsElement, "component-branding");
        	if (brandingElements != null) {
	        	for (Element el : brandingElements) {
	        		BundledDeliveryPackageComponentBranding branding = BundledDeliveryPackageComponentBranding.fromXML(el);
					// Entries are keyed by their own id, so a later entry with a duplicate id
					// replaces the earlier one.
					map.put(branding.getId(), branding);
				}
	        	result.setComponentBranding(map);
        	}
        }
        
        Element categoriesElement = findChild(node, "component-categories");
        if (categoriesElement != null) {
        	SortedMap<String, BundledDeliveryPackageComponentCategory> map = new TreeMap<String, BundledDeliveryPackageComponentCategory>();
        	Element[] categoryElements = findChildren(categoriesElement, "category");
        	if (categoryElements != null) {
        		for (Element element : categoryElements) {
        			BundledDeliveryPackageComponentCategory category = BundledDeliveryPackageComponentCategory.fromXML(element);
        			map.put(category.getId(), category);
        		}
        		result.setComponentCategories(map);
        	}
        }
        
		Element webMappingElement = findChild(node, "web-mappings");
		if (webMappingElement != null) {
			// A HashMap, so toXML writes mappings in no fixed order.
			Map<BundledWSType, String> map = new HashMap<BundledWSType, String>();
			Element[] mappingElements = findChildren(webMappingElement, "mapping");
			if (mappingElements != null) {
				for (Element el : mappingElements) {
					try {
						// valueOf throws IllegalArgumentException for a name that is not a
						// BundledWSType constant. That entry is dropped and the rest are still
						// read.
						map.put(BundledWSType.valueOf(el.getAttribute("type")), el.getAttribute("url"));
					} catch (Exception ex) {
						// ignore unknown mapping types
					}
				}
				result.setWebMappings(map);
			}
		}
		return result;
	}

	/**
	 * Looks only at direct children, not deeper descendants, matching the tag name exactly. A null
	 * parent gives null; otherwise the result is an array, possibly empty, in document order.
	 */
	private static Element[] findChildren(Element parent, String name) {
		if (parent == null)
			return null;

		List<Element> result = new ArrayList<Element>();
		NodeList childNodes = parent.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node nd = childNodes.item(j);
			if (nd instanceof Element && ((Element) nd).getTagName().equals(name))
				result.add((Element) nd);
		}
		return result.toArray(new Element[result.size()]);
	}

	/**
	 * Returns the first direct child with the tag name, so any later duplicate section is ignored
	 * by fromXML.
	 */
	private static Element findChild(Element parent, String name) {
		if (parent == null)
			return null;

		NodeList childNodes = parent.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node nd = childNodes.item(j);
			if (nd instanceof Element && ((Element) nd).getTagName().equals(name))
				return (Element) nd;
		}
		return null;
	}
	
	/**
	 * Orders by product id, then by version. When either product id is null, the product check is
	 * skipped and only the versions decide.
	 */
	public int compareTo(BundledDeliveryPackageVersion o) {
		if (this == o)
			return 0;

		if (this.productID != null && o.productID != null) {
			int val = this.productID.compareTo(o.productID); 
			if (val != 0)
				return val;
		}
		
		// Both versions must be non-null here. With equal or unchecked product ids, 1.2.0 sorts
		// before 1.10.0 because segments compare numerically.
		return version.compareTo(o.version);
	}

	public void setComponentBranding(Map<String, BundledDeliveryPackageComponentBranding> componentBranding) {
		this.componentBranding = componentBranding;
	}
	
	public Map<String, BundledDeliveryPackageComponentBranding> getComponentBranding() {
		return componentBranding;
	}

	public void setComponentCategories(
			SortedMap<String, BundledDeliveryPackageComponentCategory> categories) {
		this.componentCategories = categories;
	}

	public SortedMap<String, BundledDeliveryPackageComponentCategory> getComponentCategories() {
		return componentCategories;
	}
	
	public Map<BundledWSType, String> getWebMappings() {
		return webMappings;
	}
	
	public void setWebMappings(Map<BundledWSType, String> webMappings) {
		this.webMappings = webMappings;
	}
	
	public String getWebMappingFor(BundledWSType type, String prefix) {
		if (webMappings != null) {
			if (webMappings.containsKey(type))
				return appendSegment(webMappings.get(type), prefix);
			if (type == BundledWSType.PORTALEND && webMappings.containsKey(BundledWSType.PORTALFULL))
				return appendSegment(webMappings.get(BundledWSType.PORTALFULL), prefix);
		}
		
		String baseURI = getRawServerURI();
			
		baseURI = appendSegment(baseURI, type.getPrefix());
		baseURI = appendSegment(baseURI, prefix);
		return baseURI;
	}
	
	public String getRawServerURI() {
		try {
			URI uri = URIUtil.fromString(this.updatesURI);
			return "http://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Unable to parse server base URL", e);
		}
	}

	// Joins the two parts with exactly one slash between them.
	private String appendSegment(String baseURI, String suffix) {
		// Both arguments must be non-null, since trim is called on them. Worked cases: ("a/",
		// "/b") gives "a/b", ("a", "b") gives "a/b", ("a", "/b") gives "a/b", and ("a", "/") gives
		// "a/". An empty suffix also gives "a/", because it does not start with a slash.
		String trimmedBase = baseURI.trim();
		String trimmedSuffix = suffix.trim();
		// A bare "/" suffix only ensures a trailing slash, so "a/" + "/" stays "a/" rather than
		// "a//".
		if (trimmedSuffix.equals("/")) {
			return trimmedBase.endsWith("/") ? trimmedBase : trimmedBase + "/";
		}
		
		if (trimmedBase.endsWith("/")) {
			if (trimmedSuffix.startsWith("/"))
				return trimmedBase + trimmedSuffix.substring(1);
			else
				return trimmedBase + trimmedSuffix;
		}
		
		if (trimmedSuffix.startsWith("/")) {
			return trimmedBase + trimmedSuffix;
		}
		return trimmedBase + "/" + trimmedSuffix;
	}

}
