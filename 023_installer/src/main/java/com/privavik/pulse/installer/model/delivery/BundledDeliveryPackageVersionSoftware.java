/*
 * Describes one piece of bundled software: a title, a version, an optional id, type and scope, a
 * nested-based-on flag and a sorted set of on-demand version overrides. It converts this data to
 * and from a DOM element. fromXML parses the attributes and builds each ondemand-version-override
 * child through the override class's fromXML, collecting them in a TreeSet. toXML writes the
 * non-null fields as attributes and appends one child per override, in that set's order. Ordering
 * uses title and version only, while equals also checks id, type and scope.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BundledDeliveryPackageVersionSoftware implements Comparable<BundledDeliveryPackageVersionSoftware> {
    private String title;
    private Version version;

    private String id;
    private String type;
    private String scope;
    
    /**
     * Written to XML only when true. On reading, any value other than exactly "true", or no
     * attribute at all, gives false.
     */
    private boolean nestedWithBasedOn;
    
    /**
     * Starts as an empty set, so a new instance has no overrides; fromXML replaces it with a fresh
     * set. Ordering and duplicate removal both come from the override's compareTo.
     */
    private SortedSet<BundledDeliveryPackageVersionSoftwareOverride> versionsOverride = new TreeSet<BundledDeliveryPackageVersionSoftwareOverride>();

    public static BundledDeliveryPackageVersionSoftware fromXML(Element softwareTag) {
        BundledDeliveryPackageVersionSoftware result = new BundledDeliveryPackageVersionSoftware();
        result.title = softwareTag.getAttribute("title");
        // Parsed unconditionally, so a malformed version attribute throws IllegalArgumentException
        // out of fromXML.
        result.version = new Version(softwareTag.getAttribute("version"));
        // The hasAttribute guards keep id, type and scope null when the attribute is missing,
        // which matches toXML omitting them when null.
        if (softwareTag.hasAttribute("id")) {
        	result.id = softwareTag.getAttribute("id");
        }
        if (softwareTag.hasAttribute("type")) {
        	result.type = softwareTag.getAttribute("type");
        }
        if (softwareTag.hasAttribute("scope")) {
        	result.scope = softwareTag.getAttribute("scope");
        }
        if ("true".equals(softwareTag.getAttribute("nested-based-on"))) {
        	result.nestedWithBasedOn = true;
        } else {
        	result.nestedWithBasedOn = false;
        }
        SortedSet<BundledDeliveryPackageVersionSoftwareOverride> sortedSet = new TreeSet<BundledDeliveryPackageVersionSoftwareOverride>();
        // Only direct children with this tag are read. findChildren returns an empty array when
        // there are none, so the loop then does nothing.
        Element[] versionsOverrides = findChildren(softwareTag, "ondemand-version-override");
        for (Element element : versionsOverrides) {
        	BundledDeliveryPackageVersionSoftwareOverride currentVersionOverride = BundledDeliveryPackageVersionSoftwareOverride.fromXML(element);
			// An override that compares as 0 to one already added is dropped by the TreeSet.
			sortedSet.add(currentVersionOverride);
		}
        result.versionsOverride = sortedSet;
		return result;
    }

	/**
	 * Null title and version are left out here, whereas fromXML always reads the title and parses
	 * the version. The element must already belong to a document, because override children are
	 * created from its owner document.
	 */
	public void toXML(Element softwareTag) {
        if (title != null) {
            softwareTag.setAttribute("title", title);
        }
        if (version != null) {
            softwareTag.setAttribute("version", version.toString());
        }
        if (id != null) {
        	softwareTag.setAttribute("id", id);
        }
        if (type != null) {
        	softwareTag.setAttribute("type", type);
        }
        if (scope != null) {
        	softwareTag.setAttribute("scope", scope);
        }
        if (nestedWithBasedOn == true) {
        	softwareTag.setAttribute("nested-based-on", "true");
        }
        if (versionsOverride != null && !versionsOverride.isEmpty()) {
        	for (BundledDeliveryPackageVersionSoftwareOverride softwareOverride : versionsOverride) {
        		Element currentVersionOverride = softwareTag.getOwnerDocument().createElement("ondemand-version-override");
        		softwareOverride.toXML(currentVersionOverride);
        		softwareTag.appendChild(currentVersionOverride);
			}
        }
    }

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

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Never returns null: a missing version reads as Version.emptyVersion. compareTo and equals,
     * however, use the raw field.
     */
    public Version getVersion() {
    	if (version == null) {
    		return Version.emptyVersion;
    	} else {
    		return version;
    	}
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SortedSet<BundledDeliveryPackageVersionSoftwareOverride> getVersionsOverride() {
		return versionsOverride;
	}

	public void setVersionsOverride(
			SortedSet<BundledDeliveryPackageVersionSoftwareOverride> versionsOverride) {
		this.versionsOverride = versionsOverride;
	}

	/**
	 * True only when the set exists and holds at least one entry; a null set passed to
	 * setVersionsOverride counts as none.
	 */
	public boolean hasVersionOverrides() {
		if (versionsOverride == null || versionsOverride.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Orders by title, then by version, with null sorting before any non-null value. When both
	 * titles are null the result is 0 without looking at versions. Example: titles "A" and "B"
	 * give a negative result at the title step. With equal titles, versions 1.2.0 and 1.10.0
	 * compare numerically, so 1.2.0 comes first.
	 */
	public int compareTo(BundledDeliveryPackageVersionSoftware o) {
        if (this == o)
            return 0;
        if (title == null) {
        	if (o.getTitle() == null) {
        		return 0;
        	} else {
        		return -1; // object to compare has a title != null, so it is greater than current one
        	}
        }
        if (o.getTitle() == null) {
        	return 1;
        }
        int delta = title.compareTo(o.title);
        if (delta != 0)
            return delta;
        
        if (version == null) {
        	if (o.version == null) {
        		return 0;
        	} else {
        		return -1; // object to compare has a version != null, so it is greater than current one
        	}
        }
        if (o.version == null) {
        	return 1;
        }
        // Reached only when both versions are non-null, so getVersion here returns the raw field.
        return version.compareTo(o.getVersion());
    }

    /**
     * Compares id, title and version with equals on this object's fields. Type and scope are
     * compared with null treated as a value of its own, so two nulls match.
     */
    public boolean equals(Object obj) {
    	if (obj == this) {
    		return true;
    	}
    	
    	if (!(obj instanceof BundledDeliveryPackageVersionSoftware)) {
    		return false;
    	}
    	
    	BundledDeliveryPackageVersionSoftware compared = (BundledDeliveryPackageVersionSoftware) obj;
    	if (!this.id.equals(compared.id)) {
    		return false;
    	}
    	if (!this.title.equals(compared.title)) {
    		return false;
    	}
    	if (!this.version.equals(compared.version)) {
    		return false;
    	}
    	if (this.type != null) {
    		if (!this.type.equals(compared.type)) {
    			return false;
    		}    		
    	} else if (compared.type != null) {
    		return false;
    	}
    	
    	if (this.scope != null) {
    		if (!this.scope.equals(compared.scope)) {
    			return false;
    		}    		
    	} else if (compared.scope != null) {
    		return false;
    	}
    	
    	return true;
    }

    public boolean isNestedWithBasedOn() {
		return nestedWithBasedOn;
	}

	public void setNestedWithBasedOn(boolean nestedWithBasedOn) {
		this.nestedWithBasedOn = nestedWithBasedOn;
	}
}
