/*
 * Wraps the sorted set of ExposedSoftware entries of a software pack version, written as repeated
 * software elements, and keeps each entry's parent pointing at that version. setSoftware pushes
 * the parent only once one is known, and setParent pushes it to any set already present. Either
 * call order therefore ends with every entry linked.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class SoftwarePackVersionExposedSoftware extends ModelObject {
  private SortedSet<ExposedSoftware> software;
  private SoftwarePackVersion parent;

  public void setSoftware(SortedSet<ExposedSoftware> software) {
    this.software = software;
    if(software != null && parent != null) {
      for (ExposedSoftware sw : software) {
        sw.setParent(parent);
      }
    }
  }

  @XmlElement(name = "software")
  public SortedSet<ExposedSoftware> getSoftware() {
    return software;
  }
  
  public void setParent(SoftwarePackVersion parent) {
    this.parent = parent;
    if(software != null) {
      for (ExposedSoftware sw : software) {
        sw.setParent(parent);
      }
    }
  }
  
  @XmlTransient
  public SoftwarePackVersion getParent() {
    return parent;
  }

}
