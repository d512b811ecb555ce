/*
 * Extends the shared IURequirements with a sorted set of required components, written as repeated
 * component elements. The set is stored exactly as given, with no parent wiring.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IURequirements;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;

public class SoftwarePackVersionComponentRequirements extends IURequirements {
  private SortedSet<IDValue> components;

  public void setComponents(SortedSet<IDValue> components) {
    this.components = components;
  }

  @XmlElement(name = "component")
  public SortedSet<IDValue> getComponents() {
    return components;
  }
  
}
