package com.privavik.pulse.common.delivery.ws;

import com.privavik.pulse.common.delivery.model.runtime.WSType;

/**
 * Where a web service lives: the server area (WSType) and the path below that area's prefix. Each
 * request class names its own WSPath through getWSRelativePath() (a constant PATH): the server
 * registers the service at getFullURL() and the client posts there, or asks its URI provider for
 * getURLTo(getType(), getPath()). The services the Ant tasks call are under WSBUILD, the admin
 * console's under WSADMIN.
 */
public class WSPath {

	private final WSType type;
	private final String path;

	public WSPath(WSType type, String path) {
		this.type = type;
		this.path = path;
	}

	public WSType getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The prefix and the path joined by one slash, e.g. "/ws/admin" and "auth/login" give
	 * "/ws/admin/auth/login".
	 */
	public String getFullURL() {
		String prefix = type.getPrefix();
		if (prefix.endsWith("/")) {
			return prefix + path;
		}
		return prefix + "/" + path;
	}

	@Override
	public String toString() {
		return getFullURL();
	}
}
