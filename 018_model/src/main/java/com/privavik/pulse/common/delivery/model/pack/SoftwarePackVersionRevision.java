/*
 * Wraps the integer revision of a software pack version. parseRevision builds an instance from
 * text, and equals, hashCode and compareTo all rest on the number alone, so two instances with the
 * same revision are interchangeable in sets and maps.
 */
package com.privavik.pulse.common.delivery.model.pack;

public class SoftwarePackVersionRevision implements
    Comparable<SoftwarePackVersionRevision> {

  private int revision;

  public static SoftwarePackVersionRevision parseRevision(String revisionString) {
    int revision = -1;
    try {
      revision = Integer.parseInt(revisionString);
    } catch (NumberFormatException e) {
      // Text such as "1a", or null, ends here and is reported as IllegalStateException rather than
      // NumberFormatException.
      throw new IllegalStateException("revisionString must be an int");
    }
    SoftwarePackVersionRevision rev = new SoftwarePackVersionRevision();
    rev.setRevision(revision);
    return rev;
  }

  public int getRevision() {
    return revision;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }

  @Override
  public int compareTo(SoftwarePackVersionRevision other) {
    if (this == other)
      return 0;

    // Orders by difference: revisions 3 and 7 give -4, so lower revisions sort first.
    return this.revision - other.revision;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof SoftwarePackVersionRevision))
      return false;
    if (compareTo((SoftwarePackVersionRevision) obj) == 0)
      return true;
    return false;
  }

  @Override
  public int hashCode() {
    return revision;
  }

  @Override
  public String toString() {
    // Zero, negative and never-set revisions print as an empty string, while 5 prints as "5".
    if (revision < 1)
      return "";

    return Integer.toString(revision);
  }

}
