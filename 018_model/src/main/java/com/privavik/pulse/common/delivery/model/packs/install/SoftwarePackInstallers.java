/*
 * Root installers element of the installer catalog, holding two sorted sets of
 * SoftwarePackInstaller. The popular set sits inside a popular wrapper and the full set inside
 * browse, with each entry written as an installer element. Nothing here ties the two sets
 * together, so an installer marked popular appears under browse only if it was also put there.
 */
package com.privavik.pulse.common.delivery.model.packs.install;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "installers")
public class SoftwarePackInstallers {

  private SortedSet<SoftwarePackInstaller> installers;
  private SortedSet<SoftwarePackInstaller> popular;
  
  @XmlElementWrapper(name = "popular")
  @XmlElement(name = "installer")
  public SortedSet<SoftwarePackInstaller> getPopular() {
    return popular;
  }
  
  public void setPopular(SortedSet<SoftwarePackInstaller> popular) {
    this.popular = popular;
  }

  @XmlElementWrapper(name = "browse")
  @XmlElement(name = "installer")
  public SortedSet<SoftwarePackInstaller> getInstallers() {
    return installers;
  }

  public void setInstallers(SortedSet<SoftwarePackInstaller> installers) {
    this.installers = installers;
  }

}
