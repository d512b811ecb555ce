/*
 * Fixed set of web service types, each carrying a URI prefix, a readable label, a WSTypeKind and
 * the matching BundledWSType. The order of the constants matters, because ServerRuntimeWebMapping
 * sorts by it. PORTALFULL and PORTALEND share the prefix "/", so the prefix alone does not
 * identify a type.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.installer.model.delivery.BundledWSType;

public enum WSType {
	PORTALFULL("/", "Main web portal", WSTypeKind.PORTAL,
			BundledWSType.PORTALFULL), PORTALEND("/", "End-user only portal",
			WSTypeKind.PORTAL, BundledWSType.PORTALEND), WSEND("/ws/user",
			"Client web services", WSTypeKind.USER, BundledWSType.WSEND), MARKET(
			"/marketplace", "Secure marketplaces", WSTypeKind.USER,
			BundledWSType.MARKET), DLSITE("/site", "Update sites",
			WSTypeKind.USER, BundledWSType.DLSITE), HELPEND("/help",
			"End-user help", WSTypeKind.USER, BundledWSType.HELPEND, false), DLADMIN(
			"/dl/admin", "Administrator downloads", WSTypeKind.ADMIN,
			BundledWSType.DLADMIN), WSADMIN("/ws/admin",
			"Administrator web services", WSTypeKind.ADMIN,
			BundledWSType.WSADMIN), WSBUILD("/ws/build",
			"Ant & build web services", WSTypeKind.ADMIN,
			BundledWSType.WSBUILD);

	/**
	 * The four-argument form sets reverseProxied to true; HELPEND is the one constant that passes
	 * false.
	 */
	private WSType(String prefix, String label, WSTypeKind kind,
			BundledWSType bundledType) {
		this(prefix, label, kind, bundledType, true);
	}

	private WSType(String prefix, String label, WSTypeKind kind,
			BundledWSType bundledType, boolean reverseProxied) {
		this.prefix = prefix;
		this.label = label;
		this.kind = kind;
		this.bundledType = bundledType;
		this.reverseProxied = reverseProxied;
	}

	/**
	 * Fields may be declared after the constructors in Java; each is set once per constant and has
	 * no setter.
	 */
	private String prefix;
	private String label;
	private WSTypeKind kind;
	private BundledWSType bundledType;
	private boolean reverseProxied;

	public String getPrefix() {
		return prefix;
	}

	public String getLabel() {
		return label;
	}

	public WSTypeKind getKind() {
		return kind;
	}

	/**
	 * Each constant maps to the BundledWSType constant of the same name.
	 */
	public BundledWSType toBundledWSType() {
		return bundledType;
	}

	public boolean isReverseProxied() {
		return reverseProxied;
	}
}
