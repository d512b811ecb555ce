/*
 * Describes one install target within a delivery package version: an os, arch and ws, an id,
 * optional components keyed by id, a set of excluded component ids and a bundled-JVM flag. It also
 * keeps a reference to the owning version, passed in at construction. fromXML rebuilds a target
 * from a DOM element, handing each optional-component child to the component class and collecting
 * excluded-component ids; toXML writes the same layout. matchesCurrentPlatform checks the target
 * against the running Eclipse platform, and compareTo orders targets by platform, then by id.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BundledDeliveryPackageVersionTarget implements
        Comparable<BundledDeliveryPackageVersionTarget> {
    /**
     * OS type
     */
    private String os;
    /**
     * Arch
     */
    private String arch;
    /**
     * Widget set
     */
    private String ws;

    /**
     * Target id
     */
    private String id;

    /**
     * Supplied only through the constructor and fromXML, and never written to XML; the caller must
     * pass it again on each read.
     */
    private BundledDeliveryPackageVersion version;
    /**
     * Null rather than empty when a read target has no optional-component children. Keys are each
     * component's getId, so a later child with the same id replaces an earlier one.
     */
    private SortedMap<String, BundledDeliveryPackageComponent> optionalComponents;
	/**
	 * Has no access modifier, so it is visible to the whole package. It is null when the read XML
	 * has no excluded-components element, and an empty set when that element has no entries.
	 */
	SortedSet<String> excludedComponentIds;
	/**
	 * Stored as the presence of an empty has-bundled-jvm child element rather than as an
	 * attribute.
	 */
	private boolean hasBundledJVM;
	
    public BundledDeliveryPackageVersionTarget(
            BundledDeliveryPackageVersion version) {
        this.version = version;
    }

    public BundledDeliveryPackageVersion getVersion() {
        return version;
    }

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

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public SortedMap<String, BundledDeliveryPackageComponent> getOptionalComponents() {
        return optionalComponents;
    }

    public void setOptionalComponents(SortedMap<String, BundledDeliveryPackageComponent> optionalComponents) {
        this.optionalComponents = optionalComponents;
    }

	public SortedSet<String> getExcludedComponentIds() {
		return excludedComponentIds;
	}

	public void setExcludedComponentIds(SortedSet<String> excludedComponentIds) {
		this.excludedComponentIds = excludedComponentIds;
	}

	public boolean hasBundledJVM() {
		return hasBundledJVM;
	}

	public void setIncludesJVM(boolean hasJVMBundled) {
		this.hasBundledJVM = hasJVMBundled;
	}

	/**
	 * Compares os, arch, ws and id, in that order, as strings. Components, exclusions, the JVM
	 * flag and the owning version do not affect the order. Example: "linux" sorts before "win32"
	 * at the first step, whatever the arch.
	 */
	public int compareTo(BundledDeliveryPackageVersionTarget o) {
        if (this == o)
            return 0;
        int delta = os.compareTo(o.os);
        if (delta != 0)
            return delta;
        delta = arch.compareTo(o.arch);
        if (delta != 0)
            return delta;
        delta = ws.compareTo(o.ws);
        if (delta != 0)
            return delta;
        delta = id.compareTo(o.id);
        return delta;
    }

    /**
     * The element must already be in a document, since children are created from its owner
     * document. Children are written in this order: the JVM marker, the optional components in key
     * order, then the exclusions.
     */
    public void toXML(Element targetTag) {
        targetTag.setAttribute("id", id);
        targetTag.setAttribute("os", os);
        targetTag.setAttribute("ws", ws);
        targetTag.setAttribute("arch", arch);
        
        if (hasBundledJVM) {
        	Element jreBundledTag = targetTag.getOwnerDocument().createElement("has-bundled-jvm");
        	targetTag.appendChild(jreBundledTag);
        }
        
        if (optionalComponents != null) {
	        for (Map.Entry<String, BundledDeliveryPackageComponent> entry : optionalComponents.entrySet()) {
	            Element compTag = targetTag.getOwnerDocument().createElement(
	                    "optional-component");
	            targetTag.appendChild(compTag);
	            entry.getValue().toXML(compTag);
	        }
        }
        
        // An empty exclusion set writes nothing, so after a write and read it becomes null.
        if (excludedComponentIds != null && !excludedComponentIds.isEmpty()) {
        	Element excludedComponentsTag = targetTag.getOwnerDocument().createElement("excluded-components");
        	targetTag.appendChild(excludedComponentsTag);
        	for (String excluded : excludedComponentIds) {
        		Element excludedTag = excludedComponentsTag.getOwnerDocument().createElement("excluded-component");
        		excludedTag.setAttribute("id", excluded);
        		excludedComponentsTag.appendChild(excludedTag);
			}
        }
    }

	public static BundledDeliveryPackageVersionTarget fromXML(
            BundledDeliveryPackageVersion version, Element targetTag) {
        BundledDeliveryPackageVersionTarget result = new BundledDeliveryPackageVersionTarget(
                version);
        result.id = targetTag.getAttribute("id");
        result.os = targetTag.getAttribute("os");
        result.ws = targetTag.getAttribute("ws");
        result.arch = targetTag.getAttribute("arch");
        

	    // A single pass over the direct children handles both optional-component and
	    // has-bundled-jvm, so their relative order in the XML does not matter. Other element names
	    // and non-element nodes are ignored.
	    NodeList optionalComponentsList = targetTag.getChildNodes();
		SortedMap<String, BundledDeliveryPackageComponent> resultOptionalComponents = new TreeMap<String, BundledDeliveryPackageComponent>();
		if (optionalComponentsList != null) {
			for (int i = 0; i < optionalComponentsList.getLength(); i++) {
				Node item = optionalComponentsList.item(i);
				if (item instanceof Element) {
					if ("optional-component".equals(item.getNodeName())) {
						BundledDeliveryPackageComponent unmarshalledComponent = BundledDeliveryPackageComponent.fromXML((Element) item);
						resultOptionalComponents.put(unmarshalledComponent.getId(), unmarshalledComponent);
					} else if ("has-bundled-jvm".equals(item.getNodeName())) {
						result.setIncludesJVM(true);
					}
				}
			}
		}

		// Only the first excluded-components child is read. Ids go into a TreeSet, so duplicates
		// collapse and the ids come back sorted.
		Element excludedComponentsTag = findChild(targetTag, "excluded-components");
		if (excludedComponentsTag != null) {
			SortedSet<String> resultExcludedComponents = new TreeSet<String>();
			Element[] excludedTags = findChildren(excludedComponentsTag, "excluded-component");
			if (excludedTags != null) {
				for (Element excludedTag : excludedTags) {
					String excludedId = excludedTag.getAttribute("id");
					resultExcludedComponents.add(excludedId);
				}
			}
			result.setExcludedComponentIds(resultExcludedComponents);
		}

		// The field stays null when no components were found, so toXML then writes no
		// optional-component elements, matching the source.
		if (!resultOptionalComponents.isEmpty()) {
            result.setOptionalComponents(resultOptionalComponents);
        }
        return result;
    }

	/**
	 * A null field matches any platform; a set field must equal exactly the value Platform
	 * reports. Example: os linux, arch null and ws gtk match a linux/gtk platform on any arch.
	 * Values read by fromXML are never null, because DOM getAttribute returns a string even when
	 * the attribute is absent.
	 */
	public boolean matchesCurrentPlatform() {
		if (getOs() != null && !Platform.getOS().equals(getOs())) {
			return false;
		}
		if (getArch() != null
				&& !Platform.getOSArch().equals(getArch())) {
			return false;
		}
		if (getWs() != null && !Platform.getWS().equals(getWs())) {
			return false;
		}
		return true;		
	}

    /**
     * Returns every direct child element with this exact tag name, in document order. Gives an
     * empty array when none match, and null only when parent is null.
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

	/**
	 * Returns the first direct child element with this exact tag name, or null when there is none
	 * or parent is null.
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
}
