// Stand-in for the Eclipse Marketplace client's Identifiable (org.eclipse.epp.internal.mpc.core.service), which no
// registry serves; written from its callers in this code base.
package org.eclipse.epp.internal.mpc.core.service;

/**
 * What marketplace nodes and categories share: an id, a name and the URL they are found at.
 */
public class Identifiable {

	private String id;
	private String name;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
