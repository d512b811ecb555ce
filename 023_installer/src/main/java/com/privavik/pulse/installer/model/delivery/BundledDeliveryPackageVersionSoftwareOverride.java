/*
 * Holds a title paired with an eclipse version and a software version, mapped to the title,
 * eclipseVersion and softwareVersion attributes by fromXML and toXML. compareTo and equals give it
 * the ordering and duplicate rule that the enclosing software's TreeSet relies on.
 */
package com.privavik.pulse.installer.model.delivery;

import org.osgi.framework.Version;
import org.w3c.dom.Element;

public class BundledDeliveryPackageVersionSoftwareOverride implements
		Comparable<BundledDeliveryPackageVersionSoftwareOverride> {
    private String title;
    private Version eclipseVersion;
    private Version softwareVersion;
    
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Version getEclipseVersion() {
		return eclipseVersion;
	}
	public void setEclipseVersion(Version eclipseVersion) {
		this.eclipseVersion = eclipseVersion;
	}
	public Version getSoftwareVersion() {
		return softwareVersion;
	}
	public void setSoftwareVersion(Version softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	/**
	 * Both versions are parsed unconditionally, so a malformed value throws
	 * IllegalArgumentException to the caller. The title is taken as getAttribute returns it.
	 */
	public static BundledDeliveryPackageVersionSoftwareOverride fromXML(Element softwareTag) {
        BundledDeliveryPackageVersionSoftwareOverride result = new BundledDeliveryPackageVersionSoftwareOverride();
        result.title = softwareTag.getAttribute("title");
        result.eclipseVersion = new Version(softwareTag.getAttribute("eclipseVersion"));
        result.softwareVersion = new Version(softwareTag.getAttribute("softwareVersion"));
        
        return result;
    }

	/**
	 * Each attribute is written only when its field is non-null.
	 */
	public void toXML(Element softwareTag) {
        if (title != null) {
            softwareTag.setAttribute("title", title);
        }
        if (eclipseVersion != null) {
            softwareTag.setAttribute("eclipseVersion", eclipseVersion.toString());
        }
        if (softwareVersion != null) {
        	softwareTag.setAttribute("softwareVersion", softwareVersion.toString());
        }
    }
	
	/**
	 * Orders by title, then eclipseVersion, then softwareVersion, each with null before non-null.
	 * A pair of nulls at any step returns 0 at once, so later fields are not compared. For
	 * example, two overrides titled "X" with no eclipseVersion compare equal even when their
	 * software versions differ, and a TreeSet keeps only the first.
	 */
	public int compareTo(BundledDeliveryPackageVersionSoftwareOverride o) {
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
        if (eclipseVersion == null) {
        	if (o.eclipseVersion == null) {
        		return 0;
        	} else {
        		return -1; // object to compare has a eclipseVersion != null, so it is greater than current one
        	}
        }
        if (o.eclipseVersion == null) {
        	return 1;
        } 
        delta = eclipseVersion.compareTo(o.eclipseVersion);
        if (delta != 0)
            return delta;
        
        if (softwareVersion == null) {
        	if (o.softwareVersion == null) {
        		return 0;
        	} else {
        		return -1; // object to compare has a softwareVersion != null, so it is greater than current one
        	}
        }
        if (o.softwareVersion == null) {
        	return 1;
        }
        return softwareVersion.compareTo(o.softwareVersion);
    }
	
	/**
	 * Checks the same three fields as compareTo, using equals on each. For non-null fields it
	 * therefore agrees with compareTo returning 0.
	 */
	public boolean equals(Object obj) {
    	if (obj == this) {
    		return true;
    	}
    	
    	if (!(obj instanceof BundledDeliveryPackageVersionSoftwareOverride)) {
    		return false;
    	}
    	BundledDeliveryPackageVersionSoftwareOverride compared = (BundledDeliveryPackageVersionSoftwareOverride) obj;
    	if (!this.title.equals(compared.title)) {
    		return false;
    	}
    	if (!this.eclipseVersion.equals(compared.eclipseVersion)) {
    		return false;
    	}
    	if (!this.softwareVersion.equals(compared.softwareVersion)) {
    		return false;
    	}

    	return true;
	}

}
