/*
 * Extends a catalog software entry with an OSGi version, plus setters for type, source, ID and
 * version.
 */
package com.privavik.pulse.installer.model.delivery;

import org.osgi.framework.Version;

public interface SecureCatalogSoftwareMeta extends SecureCatalogSoftware {

	Version getVersion();

	void setType(SecureCatalogSoftwareType type);

	void setSource(String source);

	void setId(String id);

	void setVersion(Version version);

}
