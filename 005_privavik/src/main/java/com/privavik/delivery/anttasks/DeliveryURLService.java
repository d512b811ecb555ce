/*
 * Supplies delivery web service URLs by joining one fixed base URL with a path segment, ignoring
 * the service type; a null base gives null for every request.
 */
package com.privavik.delivery.anttasks;

import com.privavik.pulse.client.delivery.ws.IDeliveryURIProvider;
import com.privavik.pulse.common.delivery.model.runtime.WSType;

public class DeliveryURLService implements IDeliveryURIProvider {

  private String url;

  public DeliveryURLService(String url) {
    this.url = url;
  }

  @Override
  public String getURLTo(WSType wsType, String segment) {
    if(url == null) {
      return null;
    }
    return appendSegment(url, segment);
  }

  /**
   * Trims both parts and joins them with exactly one slash: "x/" with "/y" gives "x/y", "x" with
   * "y" gives "x/y", and segment "/" only ensures a trailing slash; segment must be non-null.
   */
  private static String appendSegment(String base, String segment) {
    base = base.trim();
    segment = segment.trim();
    if (segment.equals("/")) {
      // shortcut for just add trailing slash
      return base.endsWith("/") ? base : base + "/";
    }
    if (base.endsWith("/")) {
      if (segment.startsWith("/")) {
        return base + segment.substring(1);
      }
      return base + segment;
    }
    // base does not end with /
    if (segment.startsWith("/")) {
      return base + segment;
    }
    return base + "/" + segment;
  }

}
