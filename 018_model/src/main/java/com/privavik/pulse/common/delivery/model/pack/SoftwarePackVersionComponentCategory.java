/*
 * Models one component category of a software pack version for JAXB: an id attribute, a branding
 * element and a sorted set of IDValue entries written as component elements. The parent version is
 * kept out of the XML and passed down to the branding, so setBranding and setParent both forward
 * it and the link holds whichever of them is called last. Categories are ordered by id alone.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class SoftwarePackVersionComponentCategory extends ModelObject
    implements Comparable<SoftwarePackVersionComponentCategory> {
  private String id;
  private SoftwarePackVersionBranding branding;
  private SortedSet<IDValue> components;
  private SoftwarePackVersion parent;

  @XmlAttribute(name = "id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @XmlElement(name = "branding")
  public SoftwarePackVersionBranding getBranding() {
    return branding;
  }

  public void setBranding(SoftwarePackVersionBranding branding) {
    this.branding = branding;
    // Forwards only when a parent is already known; if not, a later setParent call links the
    // branding.
    if (parent != null)
      branding.setParent(parent);
  }

  @XmlElement(name = "component")
  public SortedSet<IDValue> getComponents() {
    return components;
  }

  public void setComponents(SortedSet<IDValue> components) {
    this.components = components;
  }

  @Override
  public int compareTo(SoftwarePackVersionComponentCategory o) {
    // Uses String.compareTo on the ids, so both ids must be set, and two categories with the same
    // id count as one element in a SortedSet.
    return id.compareTo(o.id);
  }

  @XmlTransient
  public SoftwarePackVersion getParent() {
    return parent;
  }

  public void setParent(SoftwarePackVersion parent) {
    this.parent = parent;
    if (branding != null)
      branding.setParent(parent);
  }
}
