/*
 * Adds two things to the shared IURequirements: the server version range that a pack version needs
 * and the sorted set of other packs it depends on.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.IURequirements;
import com.privavik.pulse.common.delivery.model.adapters.VersionRangeXmlAdapter;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.osgi.service.resolver.VersionRange;

public class SoftwarePackVersionRequirements extends IURequirements {
  private VersionRange serverVersion;
  private SortedSet<SoftwarePackDependency> packs;

  /**
   * Stored as an Equinox VersionRange; VersionRangeXmlAdapter converts it to and from the
   * attribute text.
   */
  @XmlAttribute(name = "server-version-range")
  @XmlJavaTypeAdapter(value = VersionRangeXmlAdapter.class)
  public VersionRange getServerVersion() {
    return serverVersion;
  }

  public void setServerVersion(VersionRange serverVersion) {
    this.serverVersion = serverVersion;
  }
  
  public void setPacks(SortedSet<SoftwarePackDependency> packs) {
    this.packs = packs;
  }
  
  /**
   * Each dependency becomes one pack element, and the set is kept as given.
   */
  @XmlElement(name = "pack")
  public SortedSet<SoftwarePackDependency> getPacks() {
    return packs;
  }
  
  
}
