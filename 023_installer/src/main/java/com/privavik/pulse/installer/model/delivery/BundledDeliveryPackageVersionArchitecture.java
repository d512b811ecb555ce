/*
 * Holds one platform build of a delivered package: the os, arch and ws triple, rootIUID and
 * rootIUVersion, a branded version, a configuration key, a product id, an in-product URL and a
 * list of URIs. It moves this data to and from a DOM element. toXML writes each field as an
 * attribute of a caller-supplied element and nests a uris/uri list. fromXML reads the same
 * attribute names back into a new instance, parsing the version and each URI. compareTo orders
 * instances by root version, then by platform triple, then by root id.
 */
package com.privavik.pulse.installer.model.delivery;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BundledDeliveryPackageVersionArchitecture implements
        Comparable<BundledDeliveryPackageVersionArchitecture> {
    /**
     * OS for this architecture
     */
    private String os;
    /**
     * Arch for this architecture
     */
    private String arch;
    /**
     * WS for this architecture
     */
    private String ws;

    private String brandedVersion;
    private String rootIUID;
    private String configurationKey;
    /**
     * Parsed with org.osgi.framework.Version, so fromXML throws IllegalArgumentException to its
     * caller when the rootIUVersion attribute is malformed.
     */
    private Version rootIUVersion;

    /**
     * Null and empty mean different things here. When null, toXML writes no uris element. fromXML
     * leaves it null only when that element is absent; otherwise it holds the entries that parsed,
     * which may be none.
     */
    private URI[] uris;

    /**
     * When null, toXML writes a fixed default product id instead, so after a write and read this
     * field holds that default rather than null.
     */
    private String productId;
    private String inproductURL;
    
    public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getWs() {
		return ws;
	}

	public void setWs(String ws) {
		this.ws = ws;
	}

	public String getBrandedVersion() {
        return brandedVersion;
    }

    public void setBrandedVersion(String brandedVersion) {
        this.brandedVersion = brandedVersion;
    }

    public String getRootIUID() {
        return rootIUID;
    }

    public void setRootIUID(String rootIUID) {
        this.rootIUID = rootIUID;
    }

    public Version getRootIUVersion() {
        return rootIUVersion;
    }

    public void setRootIUVersion(Version rootIUVersion) {
        this.rootIUVersion = rootIUVersion;
    }

    /**
     * Orders by rootIUVersion first, then by os, arch, ws and rootIUID in plain string order. For
     * example, a 1.0.0 build sorts before a 2.0.0 one whatever its os. brandedVersion,
     * configurationKey, productId, inproductURL and uris take no part, so two instances that
     * differ only there compare as 0 and a sorted set keeps one of them.
     */
    public int compareTo(BundledDeliveryPackageVersionArchitecture o) {
        if (this == o)
            return 0;
        int delta = rootIUVersion.compareTo(o.rootIUVersion);
        if (delta != 0)
            return delta;
        delta = os.compareTo(o.os);
        if (delta != 0)
            return delta;
        delta = arch.compareTo(o.arch);
        if (delta != 0)
            return delta;
        delta = ws.compareTo(o.ws);
        if (delta != 0)
            return delta;
        delta = rootIUID.compareTo(o.rootIUID);
        return delta;
    }

    /**
     * Writes attributes onto the element passed in; the caller creates that element and attaches
     * it. Attribute names must stay in step with fromXML, including the lower-case productid.
     */
    public void toXML(Element architecture) {
        architecture.setAttribute("brandedVersion", brandedVersion);
        architecture.setAttribute("rootIUID", rootIUID);
        architecture.setAttribute("rootIUVersion", rootIUVersion.toString());
        architecture.setAttribute("os", os);
        architecture.setAttribute("ws", ws);
        architecture.setAttribute("arch", arch);
        architecture.setAttribute("configurationKey", configurationKey);
        if (productId==null)
        	architecture.setAttribute("productid", "org.eclipse.sdk.ide");         
        else
        	architecture.setAttribute("productid", productId);
        architecture.setAttribute("inproductURL", inproductURL);

        if (uris != null) {
            // Child elements are created from the owner document of the target element, as DOM
            // requires before appendChild into that tree.
            Element urisTag = architecture.getOwnerDocument().createElement("uris");
            architecture.appendChild(urisTag);
            for (URI uri : uris) {
                Element uriTag = urisTag.getOwnerDocument().createElement("uri");
                // Written unencoded through URIUtil; fromXML reads it back through
                // URIUtil.fromString.
                uriTag.setAttribute("src", URIUtil.toUnencodedString(uri));
                urisTag.appendChild(uriTag);
            }
        }

    }

    /**
     * Builds a fresh instance by setting fields directly, without the setters.
     */
    public static BundledDeliveryPackageVersionArchitecture fromXML(Element architecture) {
        BundledDeliveryPackageVersionArchitecture result = new BundledDeliveryPackageVersionArchitecture();
        result.brandedVersion = architecture.getAttribute("brandedVersion");
        result.rootIUID = architecture.getAttribute("rootIUID");
        result.rootIUVersion = new Version(architecture.getAttribute("rootIUVersion"));
        result.os = architecture.getAttribute("os");
        result.ws = architecture.getAttribute("ws");
        result.arch = architecture.getAttribute("arch");
        result.configurationKey = architecture.getAttribute("configurationKey");
        result.productId = architecture.getAttribute("productid");
        result.inproductURL = architecture.getAttribute("inproductURL");


        // Only a direct child named uris counts, and only the first one if there are several.
        Element urisTag = findChild(architecture, "uris");
        if (urisTag == null)
            return result;

        List<URI> uris = new ArrayList<URI>();
        Element[] uriTags = findChildren(urisTag, "uri");
        for (Element uriTag : uriTags) {
            // A bad src value is logged at WARNING and skipped, so one broken entry does not stop
            // the rest from loading. The resulting array is one shorter for each skipped entry.
            try {
                uris.add(URIUtil.fromString(uriTag
                                .getAttribute("src")));
            } catch (Exception e) {
                Logger
                        .getLogger(BundledDeliveryPackageVersionArchitecture.class.getName())
                        .log(Level.WARNING,
                                "Can not add uri " + uriTag.getAttribute("src"),
                                e);
            }
        }
        result.uris = uris.toArray(new URI[uris.size()]);

        return result;
    }

    /**
     * Returns the first direct child element whose tag name equals name exactly, or null when
     * there is none or parent is null; deeper descendants are not searched.
     */
    private static Element findChild(Element parent, String name) {
        if (parent == null) return null;
        NodeList elements = parent.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node element = elements.item(i);
            if (element instanceof Element && ((Element) element).getTagName().equals(name)) {
                return (Element) element;
            }
        }
        return null;
    }
    
    /**
     * Like findChild, but collects every matching direct child in document order. Gives an empty
     * array when nothing matches, and null only when parent is null.
     */
    private static Element[] findChildren(Element parent, String name) {
        if (parent == null) return null;
        List<Element> children = new ArrayList<Element>();
        NodeList elements = parent.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node element = elements.item(i);
            if (element instanceof Element && ((Element) element).getTagName().equals(name)) {
                children.add((Element) element);
            }
        }
        return children.toArray(new Element[children.size()]);
    }    

    public void setURIs(URI[] uris) {
        this.uris = uris;
    }

    public URI[] getURIs() {
        return uris;
    }

	/**
	 * Backs the configurationKey field, which is written and read under the configurationKey
	 * attribute.
	 */
	public void setBundledIUsConfigKey(String configurationKey) {
		this.configurationKey = configurationKey;
	}

	public String getBundledIUsConfigKey() {
		return configurationKey;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setInproductURL(String inproductURL) {
		this.inproductURL = inproductURL;
	}

	public String getInproductURL() {
		return inproductURL;
	}

}
