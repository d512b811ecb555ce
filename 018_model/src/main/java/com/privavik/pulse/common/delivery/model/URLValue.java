/*
 * Model wrapper holding a single URL string as the "url" XML attribute, ordered by null-safe
 * comparison of that string.
 */
package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlAttribute;

public class URLValue extends ModelObject implements Comparable<URLValue> {
  private String url;

  /** Default constructor */
  public URLValue() {
  }

  /**
   * Distinct objects with equal URLs compare as 0, since the order depends only on the URL string.
   */
  @Override
  public int compareTo(URLValue other) {
    if (this == other)
      return 0;
    return CompareUtil.nullSafeCompare(url, other.url);
  }

  public void setURL(String url) {
    this.url = url;
  }

  @XmlAttribute(name = "url")
  public String getURL() {
    return url;
  }
}
