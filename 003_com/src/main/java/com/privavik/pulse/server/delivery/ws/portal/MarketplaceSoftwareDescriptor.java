package com.privavik.pulse.server.delivery.ws.portal;

/**
 * One entry of a package's marketplace as its portal page lists it: name, version and kind
 * ("Software" or "Library"), ordered by name, then version, then kind.
 */
public class MarketplaceSoftwareDescriptor implements Comparable<MarketplaceSoftwareDescriptor> {

	private final String name;
	private final String version;
	private final String type;

	public MarketplaceSoftwareDescriptor(String name, String version, String type) {
		this.name = name;
		this.version = version;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getType() {
		return type;
	}

	@Override
	public int compareTo(MarketplaceSoftwareDescriptor other) {
		int result = String.valueOf(name).compareTo(String.valueOf(other.name));
		if (result == 0) {
			result = String.valueOf(version).compareTo(String.valueOf(other.version));
		}
		if (result == 0) {
			result = String.valueOf(type).compareTo(String.valueOf(other.type));
		}
		return result;
	}
}
