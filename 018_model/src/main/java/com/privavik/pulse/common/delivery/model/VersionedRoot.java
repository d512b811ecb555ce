/*
 * Root identified only by its path. equals and hashCode both derive from that path, so two roots
 * with equal paths act as the same map key.
 */
package com.privavik.pulse.common.delivery.model;

import org.eclipse.core.runtime.IPath;

public class VersionedRoot implements IVersionedRoot {
  private IPath path;

  public VersionedRoot(IPath path) {
    this.path = path;
  }

  @Override
  public IPath getPathInMetaVC() {
    return path;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((path == null) ? 0 : path.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The class comparison is exact, so a subclass instance never equals a plain VersionedRoot,
    // even with the same path.
    if (getClass() != obj.getClass())
      return false;
    VersionedRoot other = (VersionedRoot) obj;
    if (path == null) {
      if (other.path != null)
        return false;
    } else if (!path.equals(other.path))
      return false;
    return true;
  }

}
