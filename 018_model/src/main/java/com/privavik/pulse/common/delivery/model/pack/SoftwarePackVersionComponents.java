/*
 * Wraps the sorted set of components of one software pack version and keeps each component's
 * parent link pointing at that version. setComponents, addComponent and setParent each push the
 * current parent to the components they touch, so the link ends up the same whichever arrives
 * first, the set or the parent.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class SoftwarePackVersionComponents extends ModelObject {
  private SortedSet<SoftwarePackVersionComponent> components;
  private SoftwarePackVersion parent;

  public void setComponents(SortedSet<SoftwarePackVersionComponent> components) {
    this.components = components;
    if (components != null && parent != null) {
      for (SoftwarePackVersionComponent component : components) {
        component.setParent(parent);
      }
    }
  }

  @XmlElement(name = "component")
  public SortedSet<SoftwarePackVersionComponent> getComponents() {
    return components;
  }

  public void addComponent(SoftwarePackVersionComponent component) {
    // Creates the TreeSet lazily, so added components are kept in the order of their own
    // compareTo.
    if (components == null)
      components = new TreeSet<SoftwarePackVersionComponent>();

    // Sets the parent before the component is added, even while parent is still null; a later
    // setParent overwrites it.
    component.setParent(parent);
    components.add(component);
  }
  
  public void setParent(SoftwarePackVersion parent) {
    this.parent = parent;
    if (components != null) {
      for (SoftwarePackVersionComponent component : components) {
        component.setParent(this.parent);
      }
    }
  }
  
  @XmlTransient
  public SoftwarePackVersion getParent() {
    return parent;
  }

}
