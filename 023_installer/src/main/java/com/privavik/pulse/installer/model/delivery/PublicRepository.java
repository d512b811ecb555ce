package com.privavik.pulse.installer.model.delivery;

import java.net.URI;

/**
 * A repository that installed packages may reach directly, with the name shown for it.
 */
public class PublicRepository {

	private final URI uri;
	private final String nickname;

	public PublicRepository(URI uri, String nickname) {
		this.uri = uri;
		this.nickname = nickname;
	}

	public URI getUri() {
		return uri;
	}

	public String getNickname() {
		return nickname;
	}

	/**
	 * Two entries are equal when their URIs are, whatever their nicknames.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PublicRepository))
			return false;
		PublicRepository other = (PublicRepository) obj;
		return uri == null ? other.uri == null : uri.equals(other.uri);
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}
}
