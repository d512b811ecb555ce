/*
 * Models one piece of software offered by packs, with visibility rules and installable roots read
 * from XML. Each Visibility carries IncludeIf rules naming a pack and a version range, and each
 * IncludeIf may carry ExcludeIf rules. getPackVersionInclusion and getInstallableRootFor walk
 * these rules to decide whether a pack version sees the software and which root it installs. The
 * software sets itself as parent of its roots once both the roots and its own parent are set.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import org.osgi.framework.Version;

public class ExposedSoftware extends ModelObject implements Comparable<ExposedSoftware>{
	
	/**
	 * Result of getPackVersionInclusion. INCLUDED means a matching rule's range holds the version.
	 * EXCLUDED means an exclusion fired, or the pack is named but no range holds the version.
	 * NOT_REFERENCED means no rule names the pack.
	 */
	public enum SoftwareInclusion{
		INCLUDED, EXCLUDED, NOT_REFERENCED
	};

	private String softwareId;
	private String name;
	private SortedSet<Visibility> visibilities; 
	private SortedSet<InstallableRoot> installableRoots;
	private Object parent;
	private int revision;
	
	@XmlAttribute(name="id")
	public String getSoftwareId() {
		return softwareId;
	}
	
	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}
	
	@XmlAttribute(name="name")
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@XmlElementWrapper(name="visibilities")
	@XmlElement(name="visibility")
	public SortedSet<Visibility> getVisibilities() {
		return visibilities;
	}
	
	public void setVisibilities(SortedSet<Visibility> visibilities) {
		this.visibilities = visibilities;
	}
	
	@XmlElementWrapper(name="installable-roots")
	@XmlElement(name="installable-root")	
	public SortedSet<InstallableRoot> getInstallableRoots() {
		return installableRoots;
	}
	
	/**
	 * Roots get this object as parent only when the parent is already set; otherwise setParent
	 * does it later, so the two setters can be called in either order.
	 */
	public void setInstallableRoots(SortedSet<InstallableRoot> installableRoots) {
		this.installableRoots = installableRoots;
		if (installableRoots != null && parent != null) {
			for (InstallableRoot innerRoot : installableRoots) {
				innerRoot.setParent(this);
			}
		}
	}

	@XmlTransient
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
		if (installableRoots != null && parent != null) {
			for (InstallableRoot innerRoot : installableRoots) {
				innerRoot.setParent(this);
			}
		}
	}
	
	/**
	 * packId must not be null. Exclusions are tested for every IncludeIf visited, before its own
	 * pack is compared, and the first hit returns EXCLUDED at once. The break after an inclusion
	 * only ends the current visibility, so later visibilities can still exclude. Example: a rule
	 * for pack p with range [1.0,2.0) gives EXCLUDED for p 3.0 and NOT_REFERENCED for pack q.
	 */
	public SoftwareInclusion getPackVersionInclusion(String packId, Version version, String family){
		boolean included = false;
		boolean visible = false;
		
		for(Visibility visibility : getVisibilities()){
			if (visibility.getIncludeIfs() == null)
				continue;
			
			for (IncludeIf includeIf : visibility.getIncludeIfs()){
				if (includeIf.getExcludeIfs() != null){
					for(ExcludeIf excludeIf : includeIf.getExcludeIfs()){
						if(ExposedSoftwareVersionHelper.isExcludedByFamily(family, excludeIf) || ExposedSoftwareVersionHelper.isExcluded(version, packId, excludeIf)){
							return SoftwareInclusion.EXCLUDED;
						}
					}
				}
					
				if (packId.equals(includeIf.getPackId())){
					visible = true;
					if (includeIf.getVersionRange().isIncluded(version)){
						included = true;
						break;
					}
				}
				
			}
		}
		
		if (included)
			return SoftwareInclusion.INCLUDED;
		else if (visible)
			return SoftwareInclusion.EXCLUDED;
		else
			return SoftwareInclusion.NOT_REFERENCED;
	}
	
	public InstallableRoot[] getInstallableRootFor(String packId, Version version, String family) {
		return getInstallableRootFor(packId, version, family, null);
	}
	
	/**
	 * Checks family, component and version exclusions as getPackVersionInclusion does, but returns
	 * at the first IncludeIf whose pack and range match. It returns the root whose id equals that
	 * visibility's root id, or an empty array when none matches.
	 */
	public InstallableRoot[] getInstallableRootFor(String packId, Version version, String family, String component) {
		boolean visible = false;
		for (Visibility v : getVisibilities()) {
			if (v.getIncludeIfs() == null)
				continue;
			
			for (IncludeIf ii : v.getIncludeIfs()) {
				if (ii.getExcludeIfs() != null){
					for(ExcludeIf excludeIf : ii.getExcludeIfs()){
						if(ExposedSoftwareVersionHelper.isExcludedByFamily(family, excludeIf) || ExposedSoftwareVersionHelper.isExcludedByComponent(component, excludeIf) ||ExposedSoftwareVersionHelper.isExcluded(version, packId, excludeIf)){
							return new InstallableRoot[0];
						}
					}
				}
				
				if (packId.equals(ii.getPackId())) {
					  visible = true;
					  if (ii.getVersionRange().isIncluded(version)) {
						// this visibility includes the pack version
						// resolve installable root
						if (installableRoots != null)
						for (InstallableRoot root : installableRoots) {
							if (root.getId().equals(v.getRootId()))
								return new InstallableRoot[] {root};
						}
						return new InstallableRoot[0];
					}
				}
			}
		}
		// pack referenced but version not included: empty; pack not referenced at all: null
		return visible ? new InstallableRoot[0] : null;
	}

	@Override
	public int compareTo(ExposedSoftware exposedSoftware) {
		if (this == exposedSoftware)
			return 0;
		int valueCompare = CompareUtil.nullSafeCompare(softwareId, exposedSoftware.softwareId);
		if (valueCompare != 0)
			return valueCompare;
		
		// Entries with the same id are ordered by revision difference; for example, revisions 3
		// and 5 give -2.
		return this.getRevision() - exposedSoftware.getRevision();
	}

	@Override
	public int hashCode() {
		// Uses only the id, so revisions of one software hash alike while equals, through
		// compareTo, still tells them apart.
		return 13*softwareId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ExposedSoftware))
			return false;
		return compareTo((ExposedSoftware)obj) == 0;
	}

	@XmlAttribute(name="revision")	
	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public boolean hasRootsWithOptionSoftware() {
		if(installableRoots == null) 
			return false;
		else{
			for(InstallableRoot root : installableRoots){
				if(root.getOptionalRequirements() != null && !root.getOptionalRequirements().isEmpty())
					return true;
			}
		}
		return false;
	}

	/**
	 * Asks every root in set order and keeps the last non-null title. Returns an empty string when
	 * no root knows the id.
	 */
	public String getTitleForOptionalID(String optionalID) {
		String titleOptional = null;
		if(installableRoots != null)
		for(InstallableRoot root : installableRoots){
			String title = root.getTitleForOptionalID(optionalID);
			if (title != null)
				titleOptional = title;
		}
		return titleOptional != null ? titleOptional : "";
	}	
}
