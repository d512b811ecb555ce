package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse2.model.ImpliedSoftware;

import java.util.Collections;
import java.util.Set;

/**
 * One piece of software of a catalog, as the client shows it.
 */
public abstract class ClientCatalogSoftware {

	private final String softwareID;

	protected ClientCatalogSoftware() {
		this(null);
	}

	protected ClientCatalogSoftware(String softwareID) {
		this.softwareID = softwareID;
	}

	/**
	 * The id the blueprints' software requirements name it by.
	 */
	public String getID() {
		return softwareID;
	}

	/**
	 * The id the catalog looks it up by.
	 */
	public String getSoftwareID() {
		return softwareID;
	}

	public abstract String getTitle();

	public abstract String getDescription();

	/**
	 * Its icon, null when it has none.
	 */
	public abstract byte[] getImage();

	/**
	 * The units it requires; none unless the catalog names some.
	 */
	public Set<ClientCatalogSoftwareRequiredCapability> getRequiredCapabilities() {
		return Collections.emptySet();
	}

	/**
	 * The software that comes with it; none unless the catalog names some.
	 */
	public Set<ImpliedSoftware> getImpliedSoftware() {
		return Collections.emptySet();
	}

	public boolean hasImpliedSoftware() {
		return !getImpliedSoftware().isEmpty();
	}
}
