/*
 * Describes one downloadable installer of a software pack for JAXB: pack id and version, download
 * URL, size, checksum, active flag, branding, requirements and a minimum SDC version. The latest
 * flag and the local installer file are marked transient, so they live only in memory. Ordering
 * uses branding title first, then branding version with the newest first, then id. equals and
 * hashCode look only at the id.
 */
package com.privavik.pulse.common.delivery.model.packs.install;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.io.File;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public class SoftwarePackInstaller implements
    Comparable<SoftwarePackInstaller> {

  /**
   * Returned by getMinimumSDC when nothing was set, so the value read back is never null.
   */
  private static final Version DEFAULT_MINIMUM_VERSION = Version.parseVersion("4.8.0");
  private String id;
  private String packId;
  private String packVersion;
  private String installerURL;
  /**
   * Backs isLatest and setLatest; the getter is transient, so the flag is never written to XML.
   */
  private boolean latestVersion;
  private long downloadSize;
  private String checksum;
  private SoftwarePackInstallerBranding branding;
  private SortedSet<IDValue> requirements;
  private boolean active;
  private Version minimumSDC;

  /**
   * Local copy of the installer; its getter is transient, so it never appears in the XML.
   */
  private File installerFile;

  @XmlAttribute(name = "id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @XmlAttribute(name = "size")
  public long getDownloadSize() {
    return downloadSize;
  }

  public void setDownloadSize(long downloadSize) {
    this.downloadSize = downloadSize;
  }

  @XmlAttribute(name = "checksum")
  public String getChecksum() {
    return checksum;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  @XmlAttribute(name = "url")
  public String getInstallerURL() {
    return installerURL;
  }

  public void setInstallerURL(String installerURL) {
    this.installerURL = installerURL;
  }

  @XmlAttribute(name = "pack-id")
  public String getPackId() {
    return packId;
  }

  public void setPackId(String packId) {
    this.packId = packId;
  }

  @XmlAttribute(name = "pack-version")
  public String getPackVersion() {
    return packVersion;
  }

  public void setPackVersion(String packVersion) {
    this.packVersion = packVersion;
  }
  
  @XmlElement(name = "branding")
  public SoftwarePackInstallerBranding getBranding() {
    return branding;
  }

  public void setBranding(SoftwarePackInstallerBranding branding) {
    this.branding = branding;
  }

  /**
   * The wrapper puts the whole set inside one requirements element, with one requirement element
   * per entry.
   */
  @XmlElementWrapper(name = "requirements")
  @XmlElement(name = "requirement")
  public SortedSet<IDValue> getRequirements() {
    return requirements;
  }

  public void setRequirements(SortedSet<IDValue> requirements) {
    this.requirements = requirements;
  }
  
  @XmlTransient
  public boolean isLatest() {
    return latestVersion;
  }

  public void setLatest(boolean latest) {
    this.latestVersion = latest;
  }
  
  @XmlTransient
  public File getInstallerFile() {
    return installerFile;
  }

  public void setInstallerFile(File installerFile) {
    this.installerFile = installerFile;
  }

  @XmlAttribute(name = "active")
  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
  
  @XmlJavaTypeAdapter(VersionXmlAdapter.class)
  @XmlAttribute(name = "minimum-sdc")
  public Version getMinimumSDC() {
    // The field itself stays null until set, so callers cannot tell an explicit 4.8.0 from the
    // default.
    return minimumSDC == null ? DEFAULT_MINIMUM_VERSION : minimumSDC;
  }
  
  public void setMinimumSDC(Version minimumSDC) {
    this.minimumSDC = minimumSDC;
  }


  @Override
  public int compareTo(SoftwarePackInstaller other) {
    if (this == other)
      return 0;
    
    // A null other sorts before this installer.
    if (other == null) {
      return 1;
    }

    // Titles are read through getBranding(), so both installers need branding before they are
    // compared or placed in a SortedSet.
    int cmp = CompareUtil.nullSafeCompare(getBranding().getTitle(),
        other.getBranding().getTitle());
    if (cmp != 0)
      return cmp;
    // newer versions sort first
    cmp = CompareUtil.nullSafeCompare(other.getBranding().getVersion(),
        getBranding().getVersion());
    // With equal titles the reversed arguments put, for example, version 2.0 before 1.5.
    if (cmp != 0)
      return cmp;
    // Ids break any remaining tie, so installers with the same title and version stay separate in
    // a TreeSet when their ids differ.
    cmp = CompareUtil.nullSafeCompare(getId(), other.getId());
    return cmp;
  }

  @Override
  public String toString() {
    // Reads the branding field directly: title Tools with version 2.0 gives "Tools 2.0".
    return branding.getTitle() + " " + branding.getVersion();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (!(o instanceof SoftwarePackInstaller)) {
      return false;
    }
    SoftwarePackInstaller other = (SoftwarePackInstaller) o;
    // Identity is the id alone; branding, version and flags are ignored.
    return getId().equals(other.getId());
  }

  @Override
  public int hashCode() {
    // Agrees with equals by hashing only the id, and returns 0 for a null id.
    return getId() == null ? 0 : getId().hashCode();
  }

}
