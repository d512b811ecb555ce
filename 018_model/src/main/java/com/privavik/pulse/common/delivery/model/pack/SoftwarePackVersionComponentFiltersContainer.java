/*
 * Holds two optional component filters, which JAXB maps to the block-promote and
 * exclude-from-platform child elements. A filter is null when its element is absent. The fields
 * are package-private, so code in this package can read or replace them without going through the
 * accessors.
 */
package com.privavik.pulse.common.delivery.model.pack;

import javax.xml.bind.annotation.XmlElement;

public class SoftwarePackVersionComponentFiltersContainer {
  SoftwarePackVersionComponentFilter blockPromoteFilter;
  SoftwarePackVersionComponentFilter excludeFromPlatformFilter;

  @XmlElement(name = "block-promote")
  public SoftwarePackVersionComponentFilter getBlockPromoteFilter() {
    return blockPromoteFilter;
  }

  public void setBlockPromoteFilter(SoftwarePackVersionComponentFilter blockPromoteFilter) {
    this.blockPromoteFilter = blockPromoteFilter;
  }

  @XmlElement(name = "exclude-from-platform")
  public SoftwarePackVersionComponentFilter getExcludeFromPlatformFilter() {
    return excludeFromPlatformFilter;
  }

  public void setExcludeFromPlatformFilter(
      SoftwarePackVersionComponentFilter excludeFromPlatformFilter) {
    this.excludeFromPlatformFilter = excludeFromPlatformFilter;
  }

}
