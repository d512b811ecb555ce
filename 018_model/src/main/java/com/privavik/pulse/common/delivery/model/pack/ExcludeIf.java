/*
 * Describes one exclusion rule by pack id, family, component and version range, all read and
 * written as XML attributes. Instances sort by pack, then family, then component, then range, so
 * rules for the same pack sit together in sorted collections.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionRangeXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;

public class ExcludeIf extends ModelObject implements Comparable<ExcludeIf>{

	private String packId;
	private VersionRange versionRange;
	private String family;
	private String component;

	@XmlAttribute(name="pack")
	public String getPackId() {
		return packId;
	}
	
	public void setPackId(String packId) {
		this.packId = packId;
	}
	
	public void setFamily(String family) {
		this.family = family;
	}
	
	@XmlAttribute(name = "family")
	public String getFamily() {
		return family;
	}
	
	/**
	 * The range attribute is optional. When it is absent, the getter substitutes
	 * VersionRange.emptyRange, so neither callers nor compareTo receive null from it.
	 */
	@XmlAttribute(name="range", required=false)
	@XmlJavaTypeAdapter(VersionRangeXmlAdapter.class)	
	public VersionRange getVersionRange() {
		if (versionRange == null)
			return VersionRange.emptyRange;
		
		return versionRange;
	}
	
	public void setVersionRange(VersionRange versionRange) {
		this.versionRange = versionRange;
	}
	
	@XmlAttribute(name="component")	
	public String getComponent(){
		return this.component;
	}
	
	public void setComponent(String component){
		this.component = component;
	}

	/**
	 * Compares each key with CompareUtil.nullSafeCompare, and the first difference decides. For
	 * example, pack a against pack b is decided by pack alone; only two rules with equal pack,
	 * family and component reach the range comparison.
	 */
	@Override
	public int compareTo(ExcludeIf ei) {
		if(this == ei)
			return 0;
		
		int packIdCompare = CompareUtil.nullSafeCompare(getPackId(), ei.getPackId());
		if(packIdCompare != 0)
			return packIdCompare;
		
		int familyCompare = CompareUtil.nullSafeCompare(getFamily(), ei.getFamily());
		if(familyCompare != 0)
			return familyCompare;
		
		int componentCompare = CompareUtil.nullSafeCompare(getComponent(), ei.getComponent());
		if(componentCompare != 0)
			return componentCompare;
		
		return CompareUtil.nullSafeCompare(getVersionRange(), ei.getVersionRange());
	}

}
