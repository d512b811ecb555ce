package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.util.logging.Level;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * An LDAP filter on a pack version component, written as text and matched as an OSGi filter.
 */
public class SoftwarePackVersionComponentFilter {

  private String filter;

  @XmlAttribute(name = "filter")
  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  /**
   * Null when no filter text is set, or when the text is not a valid LDAP filter (logged).
   */
  @XmlTransient
  public Filter getLDAPFilter() {
    if (filter == null)
      return null;
    try {
      return FrameworkUtil.createFilter(filter);
    } catch (InvalidSyntaxException e) {
      DeliveryLog.io().log(Level.WARNING, "Invalid component filter " + filter, e);
      return null;
    }
  }
}
