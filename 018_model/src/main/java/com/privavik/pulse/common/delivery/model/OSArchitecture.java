/*
 * Model entry describing an os, ws and arch triple, each serialized as an XML attribute. An entry
 * can be matched against a partial query and ordered by os, then arch, then ws.
 */
package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlAttribute;

public class OSArchitecture extends ModelObject implements
    Comparable<OSArchitecture> {
  private String os;
  private String ws;
  private String arch;

  /** Default constructor */
  public OSArchitecture() {
  }

  @XmlAttribute
  public String getOs() {
    return os;
  }

  public void setOs(String os) {
    this.os = os;
  }

  @XmlAttribute
  public String getWs() {
    return ws;
  }

  public void setWs(String ws) {
    this.ws = ws;
  }

  @XmlAttribute
  public String getArch() {
    return arch;
  }

  public void setArch(String arch) {
    this.arch = arch;
  }

  /**
   * A null argument acts as a wildcard, so matches("linux", null, null) is true for any linux
   * entry whatever its arch and ws. A null field matches only a null argument.
   */
  public boolean matches(String os, String arch, String ws) {
    if (os != null && !os.equals(this.os))
      return false;
    if (arch != null && !arch.equals(this.arch))
      return false;
    if (ws != null && !ws.equals(this.ws))
      return false;
    return true;
  }

  @Override
  public int compareTo(OSArchitecture that) {
    if (this == that)
      return 0;
    int result = compare(this.os, that.os);
    if (result != 0)
      return result;
    result = compare(this.arch, that.arch);
    if (result != 0)
      return result;
    return compare(this.ws, that.ws);
  }

  /**
   * Nulls sort before non-null values and two nulls are equal. For example, compare(null, "x86")
   * returns -1.
   */
  private int compare(String s1, String s2) {
    if (s1 != null && s2 != null) {
      return s1.compareTo(s2);
    }
    if (s1 == s2)
      return 0;
    return s1 != null ? 1 : -1;
  }
}
