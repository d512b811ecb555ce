/*
 * Points to an ExposedSoftware by its id, read from the ref attribute, and keeps an untyped parent
 * that is excluded from XML. Sorting and equality depend on the id alone, so two references to the
 * same id are equal whatever their parents.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class ExposedSoftwareReference extends ModelObject implements Comparable<ExposedSoftwareReference>{
	private String softwareId;
	private Object parent;
	
	/**
	 * JAXB needs this no-argument constructor to create instances while reading XML; it leaves the
	 * id null.
	 */
	public ExposedSoftwareReference(){
		
	}
	
	public ExposedSoftwareReference(String softwareId){
		this.softwareId = softwareId;
	}
	
	@XmlAttribute(name="ref")
	public String getSoftwareId() {
		return softwareId;
	}
	
	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}

	@XmlTransient
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	@Override
	public int compareTo(ExposedSoftwareReference exposedSoftwareReference) {
		if (this == exposedSoftwareReference)
			return 0;
		return CompareUtil.nullSafeCompare(softwareId, exposedSoftwareReference.softwareId);
	}

	@Override
	public int hashCode() {
		return 13*softwareId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ExposedSoftwareReference))
			return false;
		return compareTo((ExposedSoftwareReference)obj) == 0;
	}
}
