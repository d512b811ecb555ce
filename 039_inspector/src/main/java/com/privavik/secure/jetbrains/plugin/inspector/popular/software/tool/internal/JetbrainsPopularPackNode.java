/*
 * A vertex of the popular pack graph that stands for either a product or a plugin. Product nodes
 * carry an id, a build version and their pack. Plugin nodes carry a descriptor and the set of
 * products they work with. Equality, hashing and ordering use only id and version, so HashSet and
 * TreeSet collections treat nodes with the same id and version as one node.
 */
package com.privavik.secure.jetbrains.plugin.inspector.popular.software.tool.internal;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Version;

public class JetbrainsPopularPackNode implements Comparable<JetbrainsPopularPackNode> {
	private final String id;
	private final Version version;
	private IdeaPluginDescriptor plugin;
	private final boolean product;
	private String buildVersion;
	/**
	 * Created only by the plugin constructor; product nodes leave it null.
	 */
	private Set<JetbrainsPopularPackNode> products;

	private SoftwarePackVersion packVersion;

	public JetbrainsPopularPackNode(SoftwarePackVersion pack, String productId, String buildVersion, Version version) {
		this.packVersion = pack;
		// Product nodes must have both an id and a build version.
		if (productId == null || buildVersion == null) {
			throw new IllegalArgumentException("Invalid product id and or build version");
		}
		this.id = productId;
		this.buildVersion = buildVersion;
		this.version = version;
		this.product = true;
	}

	public JetbrainsPopularPackNode(String id, Version version, IdeaPluginDescriptor plugin) {
		this.id = id;
		this.version = version;
		this.product = false;
		this.plugin = plugin;
		this.products = new HashSet<>();
		// The check runs after the fields are assigned, but the thrown exception still means no
		// instance is returned.
		if (plugin == null) {
			throw new IllegalArgumentException("Invalid plugin descriptor");
		}
	}

	public String getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public boolean isProduct() {
		return product;
	}

	public IdeaPluginDescriptor getPlugin() {
		return plugin;
	}

	public SoftwarePackVersion getPackVersion() {
		return packVersion;
	}

	/**
	 * Non-product arguments are rejected with false. A product equal by id and version to one
	 * already held is not added again and also returns false.
	 */
	public boolean addProduct(JetbrainsPopularPackNode product) {
		if (!product.isProduct()) {
			return false;
		}
		return this.products.add(product);
	}

	public Set<JetbrainsPopularPackNode> getProducts() {
		return this.products;
	}

	/**
	 * Product nodes are compatible with nothing; for a plugin node, membership is decided by the
	 * id and version of the product.
	 */
	public boolean isCompatibleWithProduct(JetbrainsPopularPackNode product) {
		if (this.product) {
			return false;
		}
		return this.products.contains(product);
	}

	public String getBuildVersion() {
		return this.buildVersion;
	}

	public int hashCode() {
		int result = 1;
		result = 31 * result + (this.id == null ? 0 : this.id.hashCode());
		return 31 * result + (this.version == null ? 0 : this.version.hashCode());
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JetbrainsPopularPackNode other = (JetbrainsPopularPackNode) obj;
		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id)) {
			return false;
		}
		if (this.version == null) {
			if (other.version != null)
				return false;
		} else if (!this.version.equals(other.version)) {
			return false;
		}
		return true;
	}

	/**
	 * Orders by id, then by version, with nulls handled by CompareUtil; this agrees with equals,
	 * so sorted and hashed sets see the same duplicates.
	 */
	public int compareTo(JetbrainsPopularPackNode o) {
		int compare = CompareUtil.nullSafeCompare(this.id, o.id);
		if (compare != 0) {
			return compare;
		}
		return CompareUtil.nullSafeCompare(this.version, o.version);
	}
}
