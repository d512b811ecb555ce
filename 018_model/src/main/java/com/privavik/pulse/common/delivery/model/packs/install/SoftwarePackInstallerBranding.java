/*
 * Holds an installer's title and version as two plain text attributes. The version stays a string
 * and is never parsed.
 */
package com.privavik.pulse.common.delivery.model.packs.install;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Title and version shown for a pack installer.
 */
public class SoftwarePackInstallerBranding {

  private String title;
  private String version;

  @XmlAttribute(name = "title")
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @XmlAttribute(name = "version")
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
