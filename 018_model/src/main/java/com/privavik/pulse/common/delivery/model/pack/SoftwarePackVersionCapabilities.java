/*
 * Wraps a set of id/value capability entries of a pack version and turns selected ids into boolean
 * flags. Each flag looks up the first entry with its id and compares the value case-insensitively.
 * The flags differ only in what counts as set and in their default when the entry is missing.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;

public class SoftwarePackVersionCapabilities extends ModelObject {

	private static final String PACKAGE_CREATION = "package.creation";
	private static final String SHOWN_AS_LIBRARY = "shown.as.library";
	private static final String ALLOW_DEPENDECIES = "allow.dependencies";
	private static final String SHOW_IUS_BY_SOFTWARE = "show.ius.by.software";
	private static final String PACK_UPDATES = "pack.updates";
	private static final String CAPABILITY_PACK = "capability.pack";

	private SortedSet<SoftwarePackVersionCapability> capabilities;

	public void setCapabilities(
			SortedSet<SoftwarePackVersionCapability> capabilities) {
		this.capabilities = capabilities;
	}

	@XmlElement(name = "capability")
	public SortedSet<SoftwarePackVersionCapability> getCapabilities() {
		return this.capabilities;
	}

	public void addCapabilities(SoftwarePackVersionCapability addCapabilities) {
		if (capabilities == null)
			capabilities = new TreeSet<SoftwarePackVersionCapability>();
		capabilities.add(addCapabilities);
	}
	
	/**
	 * Opt-in flag: only a value equal to true in any case enables it, so TRUE gives true, while
	 * yes or a missing entry gives false. The capability-pack, pack-updates and
	 * show-IUs-by-software flags follow the same rule.
	 */
	public boolean canCreatePackage() {
		String value = getCapabilityValue(PACKAGE_CREATION);
		if( value == null ) {
			return false;
		}
		return "true".equals(value.toLowerCase());
	}
	
	public boolean isCapabilityPack() {
		String value = getCapabilityValue(CAPABILITY_PACK);
		if( value == null ) {
			return false;
		}
		return "true".equals(value.toLowerCase());
	}


	/**
	 * Opt-out flag: true unless the value is false in any case, so a missing entry or a value like
	 * no still gives true; allowDependencies uses the same rule.
	 */
	public boolean isShownAsLibrary() {
		String value = getCapabilityValue(SHOWN_AS_LIBRARY);
		if( value == null ) {
			return true;
		}
		
		return !"false".equals(value.toLowerCase());
	}
	
	public boolean allowDependencies() {
		String value = getCapabilityValue(ALLOW_DEPENDECIES);
		if( value == null ) {
			return true;
		}
		
		return !"false".equals(value.toLowerCase());
	}
	
	public boolean hasPackUpdates() {
		String value = getCapabilityValue(PACK_UPDATES);
		if( value == null ) {
			return false;
		}
		
		return "true".equals(value.toLowerCase());
	}
	
	public boolean showIUsBySoftware() {
		String value = getCapabilityValue(SHOW_IUS_BY_SOFTWARE);
		if( value == null ) {
			return false;
		}
		
		return "true".equals(value.toLowerCase());
	}
	
	/**
	 * Returns the value of the first entry in iteration order whose id matches exactly, or null
	 * when there is no set or no match.
	 */
	private String getCapabilityValue(String id) {
		if( id == null )
			return null;
		
		if(capabilities == null)
			return null;
		
		for( SoftwarePackVersionCapability capability: capabilities ) {
			if( id.equals(capability.getId()) ) {
				return capability.getValue();
			}
		}
		
		return null;
	}

}
