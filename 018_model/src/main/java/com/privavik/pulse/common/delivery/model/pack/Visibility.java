/*
 * Describes where a pack is visible for one site: the root id, written as the site attribute, plus
 * a sorted set of include-if conditions. Visibilities are ordered only by root id through
 * CompareUtil.nullSafeCompare. The include-if set takes no part in the order, so two entries for
 * the same site compare as equal.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Visibility extends ModelObject implements
    Comparable<Visibility> {
  private String rootId;
  private SortedSet<IncludeIf> includeIfs;
  
  @XmlAttribute(name = "site")
  public String getRootId() {
    return rootId;
  }
  
  public void setRootId(String rootId) {
    this.rootId = rootId;
  }
  
  @XmlElement(name = "include-if")
  public SortedSet<IncludeIf> getIncludeIfs() {
    return includeIfs;
  }
  
  public void setIncludeIfs(SortedSet<IncludeIf> includeIfs) {
    this.includeIfs = includeIfs;
  }

  @Override
  public int compareTo(Visibility o) {
    if(this == o) {
      return 0;
    }
    return CompareUtil.nullSafeCompare(getRootId(), o.getRootId());
    
  }

  @Override
  public String toString() {
    // Counts a null include-if set as zero, for example "Visibility for bundled site s with 2
    // include-ifs".
    return "Visibility for bundled site " + getRootId() + 
        " with " + (getIncludeIfs() == null ? 0 : getIncludeIfs().size()) + " include-ifs";
  }
  
  
}
